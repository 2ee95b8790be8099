/*
 * Static factories for short fixed-layout command payloads, returned without any checksum or
 * header. Most start with -32 followed by an opcode. Each int argument is narrowed to one byte, so
 * only its low 8 bits are sent.
 */
package com.welrerio.wifi.COMM.Protocol;

public abstract class BasicCommands {
    public static byte[] getStatusQuery() {
        return new byte[]{-32, 14, 1};
    }

    public static byte[] getVersionQuery() {
        return new byte[]{-22, -127, -118, -117};
    }

    public static byte[] buildToggle(int channel, boolean on) {
        return new byte[]{-32, 11, (byte) channel, on ? (byte) 1 : (byte) 0, 1, 0, 0, 0, 0, 0, 0};
    }

    public static byte[] buildSettings(int val1, int val2, int val3, int val4, int val5) {
        return new byte[]{-32, 21, 0, 0, (byte) val1, (byte) val2, (byte) val3, (byte) val4, (byte) val5};
    }

    /**
     * Unboxing with byteValue throws NullPointerException if any argument is null, and only the
     * low 8 bits of each value are kept.
     */
    public static byte[] buildTimedSettings(Integer val1, Integer val2, Integer val3, Integer val4, Integer val5) {
        return new byte[]{-32, 19, 0, val1.byteValue(), val2.byteValue(), val3.byteValue(), val4.byteValue(), val5.byteValue()};
    }

    public static byte[] buildSingleValue(byte value) {
        return new byte[]{-32, 22, 0, value};
    }
}
