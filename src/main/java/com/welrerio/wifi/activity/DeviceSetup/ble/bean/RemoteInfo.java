/*
 * Immutable holder of a server host, a port and a uuid, all set in the constructor.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

/**
 * The cloud server a version-1 module reports to.
 */
public class RemoteInfo {
    private String server;
    private int port;
    private String uuid;

    /**
     * The fields are never reassigned after this, so one instance always describes the same
     * endpoint.
     */
    public RemoteInfo(String server, int port, String uuid) {
        this.server = server;
        this.port = port;
        this.uuid = uuid;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }
}
