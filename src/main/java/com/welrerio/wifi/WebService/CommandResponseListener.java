/*
 * Bridges an MQTT command callback to an RxJava emitter. filter records a response whose device
 * MAC matches case-insensitively and whose decoded byte length equals the expected one.
 * onReceiveFinish emits that payload as hex, and onTimeOut fails the stream with a
 * TimeoutException.
 */
package com.welrerio.wifi.WebService;

import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceResponse;

import io.reactivex.ObservableEmitter;

import java.util.Objects;
import java.util.concurrent.TimeoutException;

import util.HexUtils;

import app.device.mqtt.MqttControlUseCase;

class CommandResponseListener implements MqttControlUseCase.ResponseCallback{

    final String macAddress;
    final int expectedLength;
    final ObservableEmitter emitter;

    byte[] matchedData;

    CommandResponseListener(String mac, int responseLength,ObservableEmitter e){
        this.macAddress = mac;
        this.expectedLength = responseLength;
        this.emitter = e;
        this.matchedData = null;
    }

    // Accepts only responses from the requested device with the expected payload length.
    @Override
    public boolean filter(MqttDeviceResponse response) {
        byte[] bytes = HexUtils.hexToBytes(response.getHex());

        boolean matches = Objects.equals(response.getDeviceMac().toUpperCase(),macAddress.toUpperCase())
                && bytes.length == expectedLength;
        if(matches){
            // A later match overwrites an earlier one, so the emitted payload is the last accepted
            // response.
            matchedData = bytes;
        }
        return matches ;
    }

    @Override
    public void onReceiveFinish() {
        // Null means filter accepted nothing, so nothing is emitted.
        if(matchedData != null && !emitter.isDisposed()){
            emitter.onNext(HexUtils.bytesToHex(matchedData));
        }
    }

    @Override
    public void onTimeOut() {
        // tryOnError does nothing if the subscriber has already disposed.
        emitter.tryOnError(new TimeoutException(""));
    }
}
