/*
 * A callback for a link's connect, disconnect and ready events; onReady does nothing unless it is
 * overridden.
 */
package listener;

/**
 * Link events of a BLE connection. onConnected comes once the link takes requests; onReady is
 * for callers that tell the two apart.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnect();

    default void onReady() {
    }
}
