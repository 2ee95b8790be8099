/*
 * Packs firmware-update payloads into single-frame messages and reads the device's status replies.
 * The sender picks create or createV1 for each frame and parses each notification with decoder.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * Firmware-update frames, one per GATT write or notification.
 * V0: [type][length][payload]; V1: [type << 4 | length bits 8-11][length bits 0-7][payload].
 * The device answers in the V0 layout with payload [status][data]; status 0 is OK.
 * Types: 1 start, 2 image packet, 3 CRC check.
 */
public class OTAProtocol {

    public static final int TYPE_START = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_CHECK = 3;

    public static byte[] create(int type, byte[] payload) {
        byte[] data = payload == null ? new byte[0] : payload;
        // The V0 length is a single byte, so payloads stop at 255 bytes.
        if (data.length > 0xFF) {
            throw new IllegalArgumentException("payload too long: " + data.length);
        }
        byte[] bytes = new byte[2 + data.length];
        bytes[0] = (byte) type;
        // Example: type 2 with 100 payload bytes gives 02 64 followed by the payload.
        bytes[1] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }

    public static byte[] createV1(int type, byte[] payload) {
        byte[] data = payload == null ? new byte[0] : payload;
        if (data.length > 0xFFF) {
            throw new IllegalArgumentException("payload too long: " + data.length);
        }
        byte[] bytes = new byte[2 + data.length];
        // The type goes in the high nibble and length bits 8-11 in the low nibble, so type 2 with
        // 300 bytes (0x12C) gives 21 2C.
        bytes[0] = (byte) ((type & 0x0F) << 4 | (data.length >> 8) & 0x0F);
        bytes[1] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }

    /**
     * A device's reply, or null when the bytes are not one.
     */
    public static OTAResponse decoder(byte[] bytes) {
        // A reply needs at least a type byte, a length byte and a status byte.
        if (bytes == null || bytes.length < 3) {
            return null;
        }
        int type = bytes[0] & 0xff;
        // Only types 1-3 are accepted, and the length byte must equal the number of bytes after
        // it, status included; for example, 01 02 00 05 passes with status 0 and data 05.
        if (type < TYPE_START || type > TYPE_CHECK || (bytes[1] & 0xff) != bytes.length - 2) {
            return null;
        }
        // The data starts after the status byte.
        byte[] payload = new byte[bytes.length - 3];
        System.arraycopy(bytes, 3, payload, 0, payload.length);
        return new OTAResponse(type, bytes[2] & 0xff, payload);
    }
}
