/*
 * Holds four values fixed at construction: server host, port, uuid and appFlag.
 */
package com.example.blelibrary.protocol;

/**
 * The cloud server the module should report to.
 */
public class CloudParam {
    private final String server;
    /**
     * A plain int with no range check made here.
     */
    private final int port;
    private final String uuid;
    private final int appFlag;

    public CloudParam(String server, int port, String uuid, int appFlag) {
        this.server = server;
        this.port = port;
        this.uuid = uuid;
        this.appFlag = appFlag;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }
}
