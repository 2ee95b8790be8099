/*
 * Turns byte arrays into hex text through a fixed upper-case digit table.
 */
package com.welrerio.hagallbjarkan.utils;

/**
 * Byte/hex conversions.
 */
public class ConvertUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The first len bytes as upper-case hex with no separators, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static String byte2HexStr(byte[] b, int len) {
        if (b == null) {
            return "";
        }
        // A len past the end is clamped, so calling with len 10 on a 2-byte array still gives 4
        // characters.
        int n = Math.min(len, b.length);
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            // The mask after the shift removes sign extension: byte 0xF0 is -16, shifts to -1, and
            // & 0x0F leaves 15, giving "F0".
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        }
        return sb.toString();
    }
}
