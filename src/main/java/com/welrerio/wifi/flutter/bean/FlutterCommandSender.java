package com.welrerio.wifi.flutter.bean;

import java.util.List;

/**
 * Sends Flutter's commands to devices over the channel each one names.
 */
public interface FlutterCommandSender {

    void send(List<FlutterCommandWrap> commandWraps, SendCommandResult result);

    void destroy();

    interface SendCommandResult {
        void onSuccess();

        void onError(int code, String message);
    }

    /**
     * A device's reply: the channel name, the device id (MAC) and the raw bytes.
     */
    interface ResponseListener {
        void onDeviceResponse(String channel, String devId, byte[] data);
    }
}
