/*
 * Carries an integer error code alongside the message of an unchecked exception.
 */
package com.welrerio.wifi.WebService.NewHttp;

/**
 * A failed cloud request: the server's error code (or a local one such as 40007 or -99) and its
 * message. Unchecked, so it can be thrown from rx map functions.
 */
public class RequestErrorException extends RuntimeException {
    private final int code;

    public RequestErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same code as getCode, so the two getters are interchangeable.
     */
    public int getErrorCode() {
        return code;
    }
}
