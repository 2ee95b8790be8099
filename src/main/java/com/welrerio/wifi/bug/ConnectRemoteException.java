package com.welrerio.wifi.bug;

/**
 * Reported to the crash service when turning on remote access of a device fails; the message is
 * the ConnectRemoteError as JSON.
 */
public class ConnectRemoteException extends Exception {
    public ConnectRemoteException(String message) {
        super(message);
    }
}
