/*
 * Callback for one device's messages, handed over with their opCode and raw parameters.
 */
package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.device.BaseDevice;

/**
 * Receives the messages a device sends with one opCode (command id).
 */
public interface Subscriber {
    void onArrival(int opCode, byte[] params, BaseDevice device);
}
