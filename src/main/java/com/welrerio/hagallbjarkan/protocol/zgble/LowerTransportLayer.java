/*
 * Builds and parses one fragment of the message transport: toBytes writes the header for the
 * chosen layout and appends the data, and parse reads either layout back. The encoder and decoder
 * in this package use this class for every fragment they send or receive.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * One fragment as written to or notified from the message characteristic.
 * V0: [control][seq][index][count][data], V1: [control][seq][index hi][index lo][count hi][count lo][data].
 * control: bit 7 = sent again, bit 6 = V1 layout, bits 0-1 = type (0 data, 2 ACK of fragment index).
 */
public class LowerTransportLayer {

    public static final int TYPE_DATA = 0;
    public static final int TYPE_ACK = 2;
    public static final int FLAG_RESEND = 0x80;
    public static final int FLAG_V1 = 0x40;
    /**
     * V0 uses one byte each for index and count, so at most 255 fragments; V1 uses two bytes each,
     * so at most 65535.
     */
    public static final int HEADER_V0 = 4;
    public static final int HEADER_V1 = 6;

    private final int type;
    private final boolean v1;
    private final int seq;
    private final int index;
    private final int count;
    private final byte[] data;

    public LowerTransportLayer(int type, boolean v1, int seq, int index, int count, byte[] data) {
        this.type = type;
        this.v1 = v1;
        this.seq = seq;
        this.index = index;
        this.count = count;
        // Null data becomes an empty array, so toBytes and getData never see null.
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] toBytes() {
        int header = v1 ? HEADER_V1 : HEADER_V0;
        byte[] bytes = new byte[header + data.length];
        // FLAG_RESEND is never set here; only the V1 bit and the two type bits are written.
        bytes[0] = (byte) ((v1 ? FLAG_V1 : 0) | (type & 0x03));
        bytes[1] = (byte) seq;
        if (v1) {
            // Written big-endian, so index 300 becomes 01 2C.
            bytes[2] = (byte) (index >> 8);
            bytes[3] = (byte) index;
            bytes[4] = (byte) (count >> 8);
            bytes[5] = (byte) count;
        } else {
            // V0 keeps only the low byte, so index 300 would be written as 44.
            bytes[2] = (byte) index;
            bytes[3] = (byte) count;
        }
        System.arraycopy(data, 0, bytes, header, data.length);
        return bytes;
    }

    /**
     * Type -1 when the bytes are too short to be a fragment.
     */
    public static LowerTransportLayer parse(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_V0) {
            return new LowerTransportLayer(-1, false, 0, 0, 0, null);
        }
        // The V1 bit decides the header size before anything else is read; for example, control
        // byte 0x42 means the V1 layout and type 2, an ACK.
        boolean v1 = (bytes[0] & FLAG_V1) != 0;
        int header = v1 ? HEADER_V1 : HEADER_V0;
        if (bytes.length < header) {
            return new LowerTransportLayer(-1, v1, 0, 0, 0, null);
        }
        int index = v1 ? ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff) : bytes[2] & 0xff;
        int count = v1 ? ((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff) : bytes[3] & 0xff;
        byte[] data = new byte[bytes.length - header];
        System.arraycopy(bytes, header, data, 0, data.length);
        // Only bits 0-1 form the type, so a fragment sent again (bit 7 set) parses the same as its
        // first copy.
        return new LowerTransportLayer(bytes[0] & 0x03, v1, bytes[1] & 0xff, index, count, data);
    }

    public int getType() {
        return type;
    }

    public boolean isV1() {
        return v1;
    }

    public int getSeq() {
        return seq;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public byte[] getData() {
        return data;
    }
}
