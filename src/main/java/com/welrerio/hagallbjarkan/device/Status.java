/*
 * The four link states a device can report.
 */
package com.welrerio.hagallbjarkan.device;

/**
 * Link state of a device; its name() is what Flutter sees.
 */
public enum Status {
    DISCONNECT,
    ONLINE,
    OFFLINE,
    CONNECTED
}
