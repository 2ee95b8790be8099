/*
 * Carries three calls from Dart to the host over Flutter basic message channels: handing over the
 * app's device data as JSON, and starting and stopping device control. setup registers one handler
 * per call on the given messenger. Each handler turns the incoming map into a parameter object
 * with fromMap, runs the matching BleAppConfigPlugin method, and replies at once with a map keyed
 * "result" or "error". The parameter classes hold one field each, and their toMap and fromMap use
 * the same key, so Dart must send maps with exactly that key.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel classes of the BLE app configuration.
 * Each message is a string-keyed map for StandardMessageCodec; each host reply is a map holding
 * either "result" or "error" (code, message, details).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BleAppConfigMessages {

    // Builds the error entry for every reply here. code is the simple class name (for example
    // IllegalStateException), message is toString() and so repeats the class name before the
    // message text, and details is always null, so a cause chain never reaches Dart.
    private static HashMap<String, Object> wrapError(Throwable exception) {
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }


    /**
     * The devices and groups Dart keeps, as the JSON of FlutterAppData.
     */
    public static class RefreshAppDataParams {
        /**
         * Null when Dart leaves out the key, because fromMap adds no check or default.
         */
        private String appDataJson;

        public String getAppDataJson() {
            return appDataJson;
        }

        public void setAppDataJson(String setterArg) {
            this.appDataJson = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("appDataJson", appDataJson);
            return toMapResult;
        }

        /**
         * A missing key gives a null field. A non-String value throws ClassCastException, and a
         * null map throws NullPointerException; the setup handler turns either into an "error"
         * reply.
         */
        static RefreshAppDataParams fromMap(Map<String, Object> map) {
            RefreshAppDataParams fromMapResult = new RefreshAppDataParams();
            fromMapResult.appDataJson = (String) map.get("appDataJson");
            return fromMapResult;
        }
    }

    /**
     * withAction "stopDisBoard" also pauses the whole BLE board.
     */
    public static class StopHandlerParams {
        private String withAction;

        public String getWithAction() {
            return withAction;
        }

        public void setWithAction(String setterArg) {
            this.withAction = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("withAction", withAction);
            return toMapResult;
        }

        /**
         * Reads withAction the same way as RefreshAppDataParams.fromMap, so a missing key leaves
         * it null and a wrong type fails in the handler's try block.
         */
        static StopHandlerParams fromMap(Map<String, Object> map) {
            StopHandlerParams fromMapResult = new StopHandlerParams();
            fromMapResult.withAction = (String) map.get("withAction");
            return fromMapResult;
        }
    }

    /**
     * Calls from Dart that hand its device list to the BLE worker and start or stop device control.
     */
    public interface BleAppConfigPlugin {
        void refreshAppData(RefreshAppDataParams refreshAppDataParams);

        void startControlHandle();

        void stopControlHandle(StopHandlerParams stopHandlerParams);

        /**
         * Binds each method to its channel "dev.flutter.pigeon.BleAppConfigPlugin.<method>"; a null api clears them all.
         */
        static void setup(BinaryMessenger binaryMessenger, BleAppConfigPlugin api) {
            {
                // A messenger keeps one handler per channel name, so calling setup again with
                // another api replaces the earlier handler for each method.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.BleAppConfigPlugin.refreshAppData", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // A null or non-map message throws inside the try, so Dart gets an
                            // error reply and the handler does not fail.
                            RefreshAppDataParams input = RefreshAppDataParams.fromMap((Map<String, Object>) message);
                            api.refreshAppData(input);
                            // Void calls still put a null "result" entry, so Dart tells success
                            // from failure by which key is present.
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // Sent only after refreshAppData returns, so the reply waits for the api
                        // call to finish.
                        reply.reply(wrapped);
                    });
                } else {
                    // Clearing the handler leaves this channel name with no receiver for later
                    // messages from Dart.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.BleAppConfigPlugin.startControlHandle", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The incoming message is never read, because startControlHandle takes
                            // no arguments.
                            api.startControlHandle();
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.BleAppConfigPlugin.stopControlHandle", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            StopHandlerParams input = StopHandlerParams.fromMap((Map<String, Object>) message);
                            // The parsed withAction, null included, goes to the api unchanged.
                            // This code gives no meaning to its value.
                            api.stopControlHandle(input);
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }
}
