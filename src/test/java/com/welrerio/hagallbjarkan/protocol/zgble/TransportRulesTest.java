/*
 * Checks that one 600-byte message survives fragmenting and reassembly under both encoder
 * flavours. Encoder output is collected, each fragment is size-checked, and then all are fed in
 * order to a fresh decoder. The CRC helper is checked against the standard CRC-32 check value and
 * against summing in chained parts.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.hagallbjarkan.utils.CrcUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the BLE messages rest on: fragmenting to the MTU and putting it back together, and
 * the OTA image CRC.
 */
public class TransportRulesTest {

    /**
     * Byte i is i*7 cast to byte, so values wrap and repeat, giving a fixed pattern to compare
     * after reassembly.
     */
    private static byte[] message(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) (i * 7);
        }
        return payload;
    }

    private static void roundTrip(boolean v1, int max) {
        byte[] payload = message(600);
        UpperTransportLayer upper = UpperTransportLayer.createUpper(false, false, (byte) 3, (byte) 10, payload);
        List<byte[]> fragments = new ArrayList<>();
        for (byte[] f : v1 ? LowerTransportLayerEncoder.generatorV1(upper, max) : LowerTransportLayerEncoder.generator(upper, max)) {
            // No fragment may be longer than max, the MTU under test.
            assertTrue(f.length <= max);
            fragments.add(f);
        }
        // 600 bytes must need more than one fragment at either size, or reassembly would go
        // untested.
        assertTrue(fragments.size() > 1);
        LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
        UpperTransportLayer out = null;
        for (int i = 0; i < fragments.size(); i++) {
            out = decoder.decode(fragments.get(i));
            // The decoder yields null for every fragment but the last, which returns the whole
            // message.
            if (i < fragments.size() - 1) {
                assertNull(out);
            }
        }
        assertEquals(10, out.getCmdId());
        assertArrayEquals(payload, out.getPayload());
    }

    @Test
    public void fragmentsFitTheMtuAndReassemble() {
        roundTrip(false, 20);
        roundTrip(true, 182);
    }

    @Test
    public void crcIsCrc32AndCanBeSummedInParts() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0xCBF43926 is the well-known CRC-32 check value of "123456789" with a starting value of
        // 0.
        assertEquals(0xCBF43926, CrcUtils.generateCRC(check, 0));
        byte[] image = message(1000);
        byte[] head = new byte[400];
        byte[] tail = new byte[600];
        System.arraycopy(image, 0, head, 0, 400);
        System.arraycopy(image, 400, tail, 0, 600);
        // Seeding the tail with the head's CRC gives the CRC of the whole image, so a large image
        // can be summed in chunks.
        assertEquals(CrcUtils.generateCRC(image, 0), CrcUtils.generateCRC(tail, CrcUtils.generateCRC(head, 0)));
    }
}
