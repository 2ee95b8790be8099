/*
 * Chooses the transport for a controller: a ProtocolClient is wrapped in SyncDeviceCommander, and
 * any other client gets a LedCommandClient for its IP.
 */
package com.welrerio.wifi.COMM;

public abstract class ClientFactory {
    public static ClientTransport create(ControllerClient controllerClient){
        return controllerClient instanceof ProtocolClient
                ? new SyncDeviceCommander((ProtocolClient)controllerClient)
                : new LedCommandClient(controllerClient.getIp());
    }
}
