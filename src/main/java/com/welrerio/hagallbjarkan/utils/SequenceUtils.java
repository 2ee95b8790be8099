/*
 * Keeps a byte counter per key: nextByteSeq returns 1 for a new or removed key and one more than
 * the last value otherwise, all under this object's monitor.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.HashMap;
import java.util.Map;

public class SequenceUtils<T> {

    private final Map<T, Byte> seqNumbers = new HashMap<>();

    public void clear() {
        synchronized (this) {
            seqNumbers.clear();
        }
    }

    public Byte nextByteSeq(T t) {
        synchronized (this) {
            Byte seq = seqNumbers.get(t);
            if (seq != null) {
                // Byte arithmetic wraps, so after 127 comes -128.
                seq++;
                seqNumbers.put(t, seq);
                return seq;
            } else {
                byte seqNum = 1;
                seqNumbers.put(t, seqNum);
                return seqNum;
            }
        }
    }

    public void removeByteSeq(T t) {
        synchronized (this) {
            seqNumbers.remove(t);
        }
    }

}
