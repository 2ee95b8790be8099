/*
 * Wraps a command payload in a 10-byte header and a trailing one-byte checksum. buildPacket takes
 * the next value of a static sequence counter shared by every caller, builds the header with
 * device code 1 and the payload length, then appends the payload and a checksum of all bytes
 * before it. The counter is a byte, so it wraps from 127 to -128.
 */
package com.welrerio.wifi.COMM;

public abstract class PacketBuilder implements RxCommandSender {
    /**
     * Shared by all callers and only advanced inside nextSequence under the class lock.
     */
    private static byte sequence;

    public static byte[] buildPacket(byte[] data) {
        byte[] header = buildHeader(1, nextSequence(), data.length);
        byte[] fullData = appendChecksum(header, data);
        return fullData;
    }

    private static byte[] appendChecksum(byte[] arrayValues, byte[] newValue) {

        byte[] valuesWithCheckSum = new byte[arrayValues.length + newValue.length + 1];
        System.arraycopy(arrayValues, 0, valuesWithCheckSum, 0, arrayValues.length);
        System.arraycopy(newValue, 0, valuesWithCheckSum, arrayValues.length, newValue.length);
        valuesWithCheckSum[valuesWithCheckSum.length - 1] = checksum(valuesWithCheckSum, valuesWithCheckSum.length - 1);
        return valuesWithCheckSum;
    }

    /**
     * Adds the signed values of the first length bytes and keeps the low 8 bits, which gives the
     * same low byte as unsigned addition; e.g. 0xB0 and 0xB1 sum to 0x61.
     */
    private static byte checksum(byte[] arrayValues, int length) {
        int sum = 0;
        for (int count = 0; count < length; count++) {
            sum += arrayValues[count];
        }
        return (byte) (sum & 255);
    }

    private static byte nextSequence() {
        synchronized (PacketBuilder.class) {
            return sequence++;
        }
    }

    /**
     * Both numbers are written as big-endian high and low bytes of their low 16 bits; e.g.
     * dataLength 300 gives 0x01 then 0x2C.
     */
    private static byte[] buildHeader(int deviceCode, byte sequenceIn, int dataLength) {
        return new byte[]{
                (byte) 176,
                (byte) 177,
                (byte) 178,
                (byte) 179,
                (byte) ((65280 & deviceCode) >> 8),
                (byte) (deviceCode & 255),
                (byte) 1,
                sequenceIn,
                (byte) ((65280 & dataLength) >> 8),
                (byte) (dataLength & 255)
        };
    }
}
