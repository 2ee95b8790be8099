/*
 * Builds and reads the byte form of one light message. createUpper or parse produces an immutable
 * value, and toBytes writes the five header bytes followed by the payload. parse accepts only an
 * array whose total length matches the header's length field exactly. A null payload is stored as
 * an empty array, so toBytes and getPayload always see an array.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * One message to or from a connectable light, before it is cut into fragments:
 * [flags][seq][cmdId][length hi][length lo][payload], flags bit 0 = the receiver must ACK each
 * fragment, bit 1 = the second flag of createUpper.
 */
public class UpperTransportLayer {

    public static final int HEADER_LENGTH = 5;
    private static final int FLAG_ACK = 0x01;
    private static final int FLAG_2 = 0x02;

    private final boolean needAck;
    private final boolean flag2;
    private final byte seq;
    private final byte cmdId;
    private final byte[] payload;

    private UpperTransportLayer(boolean needAck, boolean flag2, byte seq, byte cmdId, byte[] payload) {
        this.needAck = needAck;
        this.flag2 = flag2;
        this.seq = seq;
        this.cmdId = cmdId;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public static UpperTransportLayer createUpper(boolean needAck, boolean flag2, byte seq, byte cmdId, byte[] payload) {
        return new UpperTransportLayer(needAck, flag2, seq, cmdId, payload);
    }

    /**
     * Parses what toBytes wrote; null when the bytes are not a whole message.
     */
    public static UpperTransportLayer parse(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_LENGTH) {
            return null;
        }
        // The length field is big-endian and unsigned: header bytes 0x01, 0x02 give 258, and
        // masking with 0xff keeps a byte such as 0x80 at 128 instead of negative.
        int length = ((bytes[3] & 0xff) << 8) | (bytes[4] & 0xff);
        // Extra or missing bytes reject the whole array rather than truncating it; a header saying
        // 3 needs exactly 8 bytes, so 9 bytes give null.
        if (bytes.length != HEADER_LENGTH + length) {
            return null;
        }
        byte[] payload = new byte[length];
        System.arraycopy(bytes, HEADER_LENGTH, payload, 0, length);
        // Only flag bits 0 and 1 are read; any other bits set in byte 0 are ignored.
        return new UpperTransportLayer((bytes[0] & FLAG_ACK) != 0, (bytes[0] & FLAG_2) != 0, bytes[1], bytes[2], payload);
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[HEADER_LENGTH + payload.length];
        bytes[0] = (byte) ((needAck ? FLAG_ACK : 0) | (flag2 ? FLAG_2 : 0));
        bytes[1] = seq;
        bytes[2] = cmdId;
        // Only the low 16 bits of the payload length are written, high byte first: a 300-byte
        // payload gives 0x01, 0x2C.
        bytes[3] = (byte) (payload.length >> 8);
        bytes[4] = (byte) payload.length;
        System.arraycopy(payload, 0, bytes, HEADER_LENGTH, payload.length);
        return bytes;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public boolean isFlag2() {
        return flag2;
    }

    public byte getSeq() {
        return seq;
    }

    public byte getCmdId() {
        return cmdId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
