/*
 * Receives the stages of a GATT connection, from connecting through to giving up.
 */
package com.welrerio.hagallbjarkan.gatt;

public interface ConnectCallback {

    void onConnecting();

    void onConnected();

    void onDisconnected();

    /**
     * The connect attempts have run out.
     */
    void onClose();
}
