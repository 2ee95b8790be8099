/*
 * Callbacks for a connection's lifecycle, subscription changes, failures, and received topic
 * messages.
 */
package app.mqtt.listener;

public interface SocketListener {
    void onConnecting();
    void onConnected();
    void onDisconnect();
    void onFailure(Throwable e);
    void onFirstConnected();
    void onSubscribe();
    void onUnSubscribe();
    void onReceive(String topic, String data);
}
