/*
 * Adapts a device to ClientTransport over BLE: each send method funnels into sendChunk, which
 * hands the bytes and timeout to the current BleAppConnectionManager. Availability is read from
 * the device's BLE status.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.COMM.ClientTransport;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;

public class BleAppConnection implements ClientTransport {
    final BaseDeviceInfo device;

    public BleAppConnection(BaseDeviceInfo baseDeviceInfo) {
        this.device = baseDeviceInfo;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isAvailable(int flag) {
        return isConnectedTo(flag, 5000);
    }

    @Override
    public byte[] sendWithTimeout(byte[] data, int arg) {
        return sendChunk(data, 8000, arg);
    }

    @Override
    public byte[] sendBytes(byte[] data) {
        return sendChunk(data, 8000, 0);
    }

    @Override
    public boolean isConnectedTo(int arg1, int arg2) {
        // Both arguments are ignored; the device counts as connected only when its status is
        // BleOnline.
        return this.device.getBleStatus() == BaseDeviceInfo.ConnectionStatusBle.BleOnline;
    }

    @Override
    public byte[] sendChunk(byte[] data, int timeout, int arg3) {
        // The cast requires ConnectionManager.getCurrent() to be a BleAppConnectionManager; arg3
        // is not passed on.
        return ((BleAppConnectionManager) ConnectionManager.getCurrent()).sendRequestCommand(this.device,data,timeout);
    }
}
