/*
 * Byte-level transport contract with availability and connection checks, several send methods that
 * return the device's reply bytes and may throw, and release().
 */
package com.welrerio.wifi.COMM;

public interface ClientTransport {
    public abstract boolean isAvailable(int timeout);

    public abstract boolean isConnectedTo(int length , int offset);

    public abstract byte[] sendBytes(byte[] data) throws Exception;

    public abstract byte[] sendChunk(byte[] data, int wait, int expect) throws Exception;

    public abstract byte[] sendWithTimeout(byte[] data, int offset) throws Exception;

    public abstract void release();
}
