/*
 * Holds a light's reply code and typed payload, read only through getters.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * JSON reply of a light: {"code":0,"payload":...}; code 0 is success.
 */
public class Result<T> {

    private int code;
    private T payload;

    public int getCode() {
        return code;
    }

    public T getPayload() {
        return payload;
    }
}
