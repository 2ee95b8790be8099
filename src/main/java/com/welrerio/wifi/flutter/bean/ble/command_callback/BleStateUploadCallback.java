/*
 * Reads a BLE command reply as hex and, when it looks like state data, stores it on the matching
 * ZGHBDevice and pushes that device to Flutter, then answers the pending Flutter request once.
 * Unlike its parent, it sends no device response event to Flutter.
 */
package com.welrerio.wifi.flutter.bean.ble.command_callback;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import json.JsonUtil;

import util.HexUtils;

import java.nio.charset.StandardCharsets;

public class BleStateUploadCallback extends SendCommandWithResultCallback {
    public BleStateUploadCallback(int cmdId,
                                  String receiveDevice,
                                  FlutterBleControl flutterBleControl,
                                  ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        super(cmdId, receiveDevice, flutterBleControl, true, result);
    }

    @Override
    public void onNext(byte[] bytes){
        if(bytes.length > 0) {
            String hex;
            try {
                // The reply is first read as UTF-8 JSON holding a string payload. If that fails,
                // including a null parse result that makes getPayload throw, the raw bytes are
                // hex-encoded instead. A parsed reply with no payload leaves hex null, so no state
                // is stored but success is still answered.
                hex = (String) ((Result) JsonUtil.getInstance().fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<Result<String>>() {}.getType())).getPayload();
            } catch (Exception e) {
                hex = HexUtils.bytesToHex(bytes);
            }
            // State is stored only when hex starts with "81", or with "ea81" in any case.
            if (hex != null && (hex.startsWith("81") || hex.toLowerCase().startsWith("ea81"))) {

                BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(receiveDevice);
                if (bleDevice != null && bleDevice.getLibDevice() instanceof ZGHBDevice) {
                    ((ZGHBDevice) bleDevice.getLibDevice()).setState(HexUtils.hexToBytes(hex));
                    flutterBleControl.onDeviceUpdate(bleDevice.getLibDevice());
                }
            }
            if (result != null) {
                result.success(flutterBleControl.createSuccessResult());
            }
        }else{
            if(result!=null) {
                result.success(flutterBleControl.createFailedResult(-1, "command result not match!"));
            }
        }
        result = null;
    }
}
