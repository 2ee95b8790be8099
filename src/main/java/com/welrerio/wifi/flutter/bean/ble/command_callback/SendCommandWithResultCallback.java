/*
 * Forwards a BLE command reply to Flutter as a device response event tagged with the device id,
 * the BLE channel, the command id and hex data, then answers the pending Flutter request. The
 * result field is a one-shot reply slot shared with subclasses: onNext and onError clear it after
 * answering, so only the first of these answers.
 */
package com.welrerio.wifi.flutter.bean.ble.command_callback;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import json.JsonUtil;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import util.HexUtils;

public class SendCommandWithResultCallback implements Observer<byte[]> {
    protected final String receiveDevice;
    protected final int cmdId;
    protected final FlutterBleControl flutterBleControl;
    /**
     * When true, replies are read as UTF-8 JSON wrapping a hex string payload; when false, the raw
     * bytes are hex-encoded directly.
     */
    protected final boolean isParserResponse;

    protected ControlMessages.Result<ControlMessages.PushCommandResult> result;
    public SendCommandWithResultCallback(int cmdId,
                                         String receiveDevice,
                                         FlutterBleControl flutterBleControl,
                                         boolean isParserResponse,
                                         ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        this.result = result;
        this.receiveDevice = receiveDevice;
        this.cmdId = cmdId;
        this.flutterBleControl = flutterBleControl;
        this.isParserResponse = isParserResponse;
    }

    @Override
    public void onSubscribe(@NonNull Disposable d) {

    }

    @Override
    public void onNext(byte[] bytes) {
        if(bytes.length > 0) {
            ControlMessages.DeviceResponseAgreementBean deviceResponseAgreementBean = new ControlMessages.DeviceResponseAgreementBean();
            deviceResponseAgreementBean.setDevId(receiveDevice);
            deviceResponseAgreementBean.setCommunicationChannel(CommunicationChannels.BLE.name());

            HashMap<Object, Object> objectObjectHashMap = new HashMap<>();

            objectObjectHashMap.put("cmdId", cmdId);

            if (isParserResponse) {
                try {
                    // Any parse failure falls back to hex-encoding the raw bytes, and so does a
                    // null payload. This includes a null parse result, which makes getPayload
                    // throw inside the try.
                    Result<String> stringResult = (Result<String>) JsonUtil.getInstance().fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<Result<String>>() {}.getType());
                    if (stringResult.getPayload() != null) {
                        objectObjectHashMap.put("hex", stringResult.getPayload());
                    } else {
                        objectObjectHashMap.put("hex", HexUtils.bytesToHex(bytes));
                    }
                } catch (Exception e) {
                    objectObjectHashMap.put("hex", HexUtils.bytesToHex(bytes));
                }
            } else {
                objectObjectHashMap.put("hex", HexUtils.bytesToHex(bytes));
            }

            deviceResponseAgreementBean.setResponseData(objectObjectHashMap);
            // The Flutter reply to this event is ignored, and the event is sent before the request
            // is answered.
            flutterBleControl.flutterCallback.onReceiveDeviceResponse(deviceResponseAgreementBean, reply -> {
            });
            if(result!=null) {
                result.success(flutterBleControl.createSuccessResult());
            }
        }else{
            // An empty reply sends no device event and answers with a failure.
            if(result!=null) {
                result.success(flutterBleControl.createFailedResult(-1,"result error"));
            }
        }
        result = null;
    }

    @Override
    public void onError(@NonNull Throwable e) {
        if(result!=null) {
            // String.valueOf turns a null message into the text "null".
            result.success(flutterBleControl.createFailedResult(-1, String.valueOf(e.getMessage())));
        }
        result = null;
    }

    @Override
    public void onComplete() {
        // result is not cleared here. After onNext or onError it is already null, so completion
        // answers only when no earlier event did.
        if(result!=null) {
            result.success(flutterBleControl.createSuccessResult());
        }
    }
}
