/*
 * Pairs an operation code with a payload of any type T, both fixed at construction.
 */
package com.example.blelibrary.protocol.standard;

/**
 * A request to the Wi-Fi module, sent as JSON.
 */
public class Request<T> {
    private final int opCode;
    private final T payload;

    public Request(int opCode, T payload) {
        this.opCode = opCode;
        this.payload = payload;
    }

    public int getOpCode() {
        return opCode;
    }

    public T getPayload() {
        return payload;
    }
}
