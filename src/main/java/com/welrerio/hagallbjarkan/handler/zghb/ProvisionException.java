/*
 * A provisioning failure that keeps a numeric code for the caller.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * Codes: 1 the device is past its provisioning window, 2 connect failed, 3 write failed,
 * 4 any other failure or time-out.
 */
public class ProvisionException extends RuntimeException {

    private final int code;

    public ProvisionException(int code) {
        // The message carries the code, so code 3 gives "provision failed: 3".
        super("provision failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
