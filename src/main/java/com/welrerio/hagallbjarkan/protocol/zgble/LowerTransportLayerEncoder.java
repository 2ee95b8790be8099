/*
 * Turns a message into ready-to-write fragment byte arrays in index order, in either header
 * layout, and builds ACK fragments for received ones.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a message into fragments of at most maxLength bytes each (header included).
 */
public class LowerTransportLayerEncoder {

    public static Iterable<byte[]> generator(UpperTransportLayer upper, int maxLength) {
        return split(upper, maxLength, false);
    }

    public static Iterable<byte[]> generatorV1(UpperTransportLayer upper, int maxLength) {
        return split(upper, maxLength, true);
    }

    private static List<byte[]> split(UpperTransportLayer upper, int maxLength, boolean v1) {
        byte[] message = upper.toBytes();
        // This is the payload room per fragment; maxLength 20 in V0, for example, leaves 16.
        int chunk = maxLength - (v1 ? LowerTransportLayer.HEADER_V1 : LowerTransportLayer.HEADER_V0);
        // Ceiling division: a 40-byte message with room 16 gives 3 fragments of 16, 16 and 8
        // bytes, and an empty message gives none.
        int count = (message.length + chunk - 1) / chunk;
        // The count field is one byte in V0 and two in V1, so longer messages cannot be numbered.
        if (count > (v1 ? 0xFFFF : 0xFF)) {
            throw new IllegalArgumentException("message too long: " + message.length);
        }
        List<byte[]> fragments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int length = Math.min(chunk, message.length - i * chunk);
            byte[] data = new byte[length];
            System.arraycopy(message, i * chunk, data, 0, length);
            // Only the low byte of the message's seq goes into the header.
            fragments.add(new LowerTransportLayer(LowerTransportLayer.TYPE_DATA, v1, upper.getSeq() & 0xff, i, count, data).toBytes());
        }
        return fragments;
    }

    /**
     * The acknowledgement of one received fragment.
     */
    public static byte[] ack(LowerTransportLayer received) {
        // Uses the same layout, seq, index and count as the fragment it answers, with no data.
        return new LowerTransportLayer(LowerTransportLayer.TYPE_ACK, received.isV1(), received.getSeq(), received.getIndex(), received.getCount(), null).toBytes();
    }
}
