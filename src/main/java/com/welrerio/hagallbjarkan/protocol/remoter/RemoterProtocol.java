/*
 * Builds a remote-control advert and returns it as an array of 2-byte pieces.
 */
package com.welrerio.hagallbjarkan.protocol.remoter;

/**
 * Remote-control advert: [dataType][seq][srcId, 4 bytes BE][data length][data], at most maxLength
 * bytes, zero-padded to an even length and cut into 2-byte chunks (one 16-bit UUID each).
 */
public class RemoterProtocol {

    /**
     * The total length is 7 header bytes plus the data, capped at maxLength and rounded up to an
     * even number. Example: 4 data bytes with maxLength 16 give 11 bytes, padded to 12, so six
     * chunks. The length byte always holds the full data length, even when the cap drops some
     * data.
     */
    public static byte[][] encoder(byte dataType, byte maxLength, int srcId, byte[] data, byte seq) {
        byte[] body = data == null ? new byte[0] : data;
        int length = Math.min(7 + body.length, maxLength);
        byte[] frame = new byte[length + (length & 1)];
        byte[] header = {dataType, seq, (byte) (srcId >> 24), (byte) (srcId >> 16), (byte) (srcId >> 8), (byte) srcId, (byte) body.length};
        // When maxLength is below 7, the cap cuts into the header itself.
        System.arraycopy(header, 0, frame, 0, Math.min(7, length));
        if (length > 7) {
            System.arraycopy(body, 0, frame, 7, length - 7);
        }
        byte[][] chunks = new byte[frame.length / 2][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = new byte[]{frame[2 * i], frame[2 * i + 1]};
        }
        return chunks;
    }
}
