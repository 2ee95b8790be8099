/*
 * Holds a reply code and a typed payload, with getters only.
 */
package com.example.blelibrary.protocol.standard;

/**
 * The Wi-Fi module's JSON reply: code 0 is success.
 */
public class Response<T> {
    private int code;
    private T payload;

    public int getCode() {
        return code;
    }

    public T getPayload() {
        return payload;
    }
}
