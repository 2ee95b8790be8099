/*
 * Abstract growable storage with a count and capacity; ensureCapacityDefault fills in a defaulted
 * capacity argument before calling setCapacity.
 */
package serialization;

public abstract class CapacityBuffer {
    public abstract Object getStorage();

    public abstract void setCapacity(int capacity);

    public abstract int getCount();

    public static void ensureCapacityDefault(CapacityBuffer capacityBuffer, int capacity, int mask, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        }
        // Bit 0 of mask means capacity was omitted: with count 4 the request becomes 5.
        if ((mask & 1) != 0) {
            capacity = capacityBuffer.getCount() + 1;
        }
        capacityBuffer.setCapacity(capacity);
    }
}
