/*
 * ClientTransport over the SDK BLE link: availability is checked on the BleConnectionHandle from
 * BleControlManager.getConnection, and every send goes through sendChunk to
 * BleControlManager.sendAndReceive.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.COMM.ClientTransport;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import connection.BleConnectionHandle;

public class BleSdkConnection implements ClientTransport {
    BaseDeviceInfo device;

    @Override
    public void release() {
    }

    public BleSdkConnection(BaseDeviceInfo baseDeviceInfo) {
        this.device = baseDeviceInfo;
    }

    @Override
    public boolean isAvailable(int flag) {
        BleConnectionHandle link = BleControlManager.getConnection(device.getMacAddress());
        return link != null && link.isConnected();
    }

    @Override
    public byte[] sendWithTimeout(byte[] data, int timeoutSec) {
        // timeoutSec is ignored, and the fixed 3000 passed here is not read by sendChunk either.
        return sendChunk(data, 3000, 0);
    }

    @Override
    public byte[] sendBytes(byte[] data) {
        return sendChunk(data, 3000, 0);
    }

    @Override
    public boolean isConnectedTo(int arg1, int arg2) {
        BleConnectionHandle link = BleControlManager.getConnection(this.device.getMacAddress());
        return link != null && link.isConnected();
    }

    @Override
    public byte[] sendChunk(byte[] data, int arg2, int arg3) {
        // Returns null when no connection is registered for the MAC, and an empty array when no
        // response is parsed.
        return BleControlManager.sendAndReceive(this.device.getMacAddress(), data);
    }
}
