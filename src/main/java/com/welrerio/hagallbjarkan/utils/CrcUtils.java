/*
 * Computes a CRC-32 bit by bit over a byte array, with no lookup table.
 */
package com.welrerio.hagallbjarkan.utils;

/**
 * CRC-32 (IEEE 802.3, reflected polynomial 0xEDB88320) of an OTA image.
 */
public class CrcUtils {

    /**
     * init is the CRC of what came before (0 to start), so an image can be summed in parts.
     */
    public static int generateCRC(byte[] data, int init) {
        // Inverting init on entry and the result on exit is what lets one call's result be passed
        // back as init to continue the same sum.
        int crc = ~init;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return ~crc;
    }
}
