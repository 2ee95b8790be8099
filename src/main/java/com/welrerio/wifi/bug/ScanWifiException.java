package com.welrerio.wifi.bug;

/**
 * Reported to the crash service when the Wi-Fi scan for devices cannot run; the message carries
 * the report code.
 */
public class ScanWifiException extends Exception {
    public ScanWifiException(int code, String message) {
        super(message + " (" + code + ")");
    }
}
