/*
 * Checks the frame PacketBuilder wraps around a payload: a fixed 7-byte header, a per-call
 * sequence byte, a length byte, the payload and a trailing checksum.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketBuilderTest {

    @Test
    public void framesPayloadWithHeaderSequenceAndChecksum() {
        byte[] payload = {(byte) 0x71, (byte) 0x23, (byte) 0x0F};
        byte[] first = PacketBuilder.buildPacket(payload);
        byte[] second = PacketBuilder.buildPacket(payload);

        // 10 header bytes plus 3 payload bytes plus 1 checksum byte gives 14.
        assertEquals(10 + payload.length + 1, first.length);
        assertArrayEquals(new byte[]{(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, 0, 1, 1},
                java.util.Arrays.copyOf(first, 7));
        assertEquals(0, first[8]);
        // Byte 8 is zero and byte 9 holds the payload length, so payloads here are limited to what
        // one byte can count.
        assertEquals(payload.length, first[9]);
        assertArrayEquals(payload, java.util.Arrays.copyOfRange(first, 10, 13));
        int sum = 0;
        for (int i = 0; i < first.length - 1; i++) {
            sum += first[i] & 0xFF;
        }
        // The checksum is the low byte of the unsigned sum of every byte before it.
        assertEquals((byte) sum, first[first.length - 1]);
        // Byte 7 goes up by one per buildPacket call; comparing as bytes keeps a wrap from 0xFF to
        // 0x00 equal.
        assertEquals((byte) (first[7] + 1), second[7]);
    }
}
