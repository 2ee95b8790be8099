package com.welrerio.wifi.bug;

/**
 * Reported to the crash service when adding a device fails; the message says what failed.
 */
public class ConnectAddDeviceException extends Exception {
    public ConnectAddDeviceException(String message) {
        super(message);
    }
}
