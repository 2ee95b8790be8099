/*
 * Holds one private Object made at class load and returns that same instance.
 */
package serialization;

public abstract class Sentinels {
    private static final Object marker = new Object();

    public static final Object getMarker() {
        return marker;
    }
}
