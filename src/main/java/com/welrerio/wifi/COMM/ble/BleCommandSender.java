/*
 * Wraps a BLE control request for one device in an RxJava Observable: sendCommand defers to
 * sendViaManager, which passes the bytes to BleControlManager.sendRequest and forwards the reply
 * or the error to the emitter.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.COMM.RxCommandSender;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class BleCommandSender implements RxCommandSender {
    BaseDeviceInfo device;

    public BleCommandSender(BaseDeviceInfo baseDeviceInfo) {
        this.device = baseDeviceInfo;
    }

    private static void emitData(ObservableEmitter emitter, byte[] data) {
        emitter.onNext(data);
        emitter.onComplete();
    }

    private static void emitError(ObservableEmitter emitter, Throwable error) {
        emitter.onError(error);
        emitter.onComplete();
    }

    private void sendViaManager(byte[] data, ObservableEmitter emitter) {
        // A device with no registered connection reaches emitError through sendRequest's not-found
        // error.
        BleControlManager.sendRequest(
                device.getMacAddress(),
                data,
                payload -> emitData(emitter, payload),
                error -> emitError(emitter, error)
        );
    }

    @Override
    public Observable sendCommand(int arg1, byte[] data, int arg3, int arg4) {
        // Only data is used; the three int arguments are ignored.
        return subscribeAsync(emitter -> sendViaManager(data, emitter));
    }
}
