/*
 * Collects data fragments by sequence number until every index of one message is in, then joins
 * them in index order and parses the result as an UpperTransportLayer. decode is synchronized
 * because the pending map is shared across calls.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads fragments and puts the messages of each sequence number back together.
 */
public class LowerTransportLayerDecoder {

    /**
     * Each sequence number maps to one slot per fragment index, and a slot stays null until that
     * fragment arrives.
     */
    private final Map<Integer, byte[][]> pending = new HashMap<>();

    public LowerTransportLayer getTransport(byte[] bytes) {
        return LowerTransportLayer.parse(bytes);
    }

    /**
     * Takes one fragment; returns the message once its last missing fragment came, else null.
     * A fragment sent again replaces the earlier copy.
     */
    public synchronized UpperTransportLayer decode(byte[] bytes) {
        LowerTransportLayer transport = getTransport(bytes);
        // Drops ACKs, bytes too short to parse (type -1), a zero count and indexes outside the
        // count.
        if (transport.getType() != LowerTransportLayer.TYPE_DATA || transport.getCount() == 0
                || transport.getIndex() >= transport.getCount()) {
            return null;
        }
        byte[][] parts = pending.get(transport.getSeq());
        // A different count under the same seq starts that message afresh and discards the parts
        // gathered so far.
        if (parts == null || parts.length != transport.getCount()) {
            parts = new byte[transport.getCount()][];
            pending.put(transport.getSeq(), parts);
        }
        parts[transport.getIndex()] = transport.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: seq 5 with count 3, arriving as indexes 0, 2 and 1, returns null twice and the
        // joined message on the third call.
        for (byte[] part : parts) {
            if (part == null) {
                return null;
            }
            out.write(part, 0, part.length);
        }
        // The entry is removed only when the message is complete, which frees that seq for the
        // next message.
        pending.remove(transport.getSeq());
        return UpperTransportLayer.parse(out.toByteArray());
    }
}
