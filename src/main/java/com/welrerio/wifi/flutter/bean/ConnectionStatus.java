package com.welrerio.wifi.flutter.bean;

/**
 * A device's connection status as Flutter reads it (Messages.DeviceInfoBase.connectionStatus).
 */
public enum ConnectionStatus {
    OffLine(0),
    OnlineLocal(1),
    OnLineRemote(2);

    private final long value;

    ConnectionStatus(long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
