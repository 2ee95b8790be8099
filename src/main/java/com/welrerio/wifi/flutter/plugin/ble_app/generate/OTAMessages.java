/*
 * Defines the Flutter channel contract for BLE firmware updates on the Android side. Data classes
 * convert to and from string-keyed maps. OTAPlugin.setup registers one handler per Dart call: it
 * decodes arguments, calls the host implementation and replies with a map holding "result" or
 * "error". OTACallback goes the other way and sends progress, failure and completion to Dart on
 * channels of its own. Each channel gets a new StandardMessageCodec, and the channel names and map
 * keys must match the Dart side exactly.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel classes of BLE firmware updates.
 * Each message is a string-keyed map for StandardMessageCodec; each host reply is a map holding
 * either "result" or "error" (code, message, details).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class OTAMessages {

    // Builds the map that goes under "error": message is the exception's toString, code is its
    // simple class name, and details is always null. Example: an IllegalStateException("busy")
    // gives code "IllegalStateException" and message "java.lang.IllegalStateException: busy".
    private static HashMap<String, Object> wrapError(Throwable exception) {
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Answers an asynchronous call from Dart, once.
     */
    public interface Result<T> {
        /**
         * The handler puts the map form of the value, or null, under "result" and replies at once.
         */
        void success(T result);

        /**
         * The handler passes the Throwable through wrapError and replies with it under "error".
         */
        void error(Throwable error);
    }

    // Carries a single string, and the key "deviceFirmwareInfosJson" used in toMap and fromMap
    // must match the Dart side.
    public static class DevicesFirmwareInfos {
        private String deviceFirmwareInfosJson;

        public String getDeviceFirmwareInfosJson() {
            return deviceFirmwareInfosJson;
        }

        public void setDeviceFirmwareInfosJson(String setterArg) {
            this.deviceFirmwareInfosJson = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("deviceFirmwareInfosJson", deviceFirmwareInfosJson);
            return toMapResult;
        }

        static DevicesFirmwareInfos fromMap(Map<String, Object> map) {
            DevicesFirmwareInfos fromMapResult = new DevicesFirmwareInfos();
            // A missing key yields a null field, and a non-string value throws ClassCastException.
            fromMapResult.deviceFirmwareInfosJson = (String) map.get("deviceFirmwareInfosJson");
            return fromMapResult;
        }
    }

    /**
     * Each device that has a newer bundled image, as JSON.
     */
    public static class GetOTADeviceResult {
        /**
         * The list is sent as is under "devices". Because of generic erasure, the cast in fromMap
         * does not check element types, so a non-string element fails only when it is read as a
         * String.
         */
        private List<String> devices;

        public List<String> getDevices() {
            return devices;
        }

        public void setDevices(List<String> setterArg) {
            this.devices = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("devices", devices);
            return toMapResult;
        }

        static GetOTADeviceResult fromMap(Map<String, Object> map) {
            GetOTADeviceResult fromMapResult = new GetOTADeviceResult();
            fromMapResult.devices = (List<String>) map.get("devices");
            return fromMapResult;
        }
    }

    /**
     * OTAFilePath is an asset path, or an absolute file path when it starts with "/".
     */
    public static class OTAParams {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        private String OTAFilePath;

        public String getOTAFilePath() {
            return OTAFilePath;
        }

        public void setOTAFilePath(String setterArg) {
            this.OTAFilePath = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            toMapResult.put("OTAFilePath", OTAFilePath);
            return toMapResult;
        }

        /**
         * The startOTA handler calls this on the raw message, and catches a ClassCastException or
         * NullPointerException thrown here and returns it as an error reply.
         */
        static OTAParams fromMap(Map<String, Object> map) {
            OTAParams fromMapResult = new OTAParams();
            fromMapResult.mac = (String) map.get("mac");
            fromMapResult.OTAFilePath = (String) map.get("OTAFilePath");
            return fromMapResult;
        }
    }

    public static class OTACallbackParams {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        private Long progress;

        public Long getProgress() {
            return progress;
        }

        public void setProgress(Long setterArg) {
            this.progress = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            toMapResult.put("msg", msg);
            toMapResult.put("progress", progress);
            return toMapResult;
        }

        static OTACallbackParams fromMap(Map<String, Object> map) {
            OTACallbackParams fromMapResult = new OTACallbackParams();
            fromMapResult.mac = (String) map.get("mac");
            fromMapResult.msg = (String) map.get("msg");
            // The codec may decode a Dart int as Integer or as Long, depending on its size. So the
            // value is read through Number and widened; for example, 42 arrives as Integer and
            // becomes 42L.
            fromMapResult.progress = (map.get("progress") == null) ? null : ((Number) map.get("progress")).longValue();
            return fromMapResult;
        }
    }

    /**
     * Calls from Dart to update the firmware of BLE devices.
     */
    public interface OTAPlugin {
        void getDevicesFirmwareInfo(Result<DevicesFirmwareInfos> result);

        void getEnableOTADevices(Result<GetOTADeviceResult> result);

        void startOTA(OTAParams oTAParams);

        /**
         * Binds each method to its channel "dev.flutter.pigeon.OTAPlugin.<method>"; a null api clears them all.
         */
        static void setup(BinaryMessenger binaryMessenger, OTAPlugin api) {
            {
                // A channel object holds only a name and a codec, so setting a handler on a new
                // instance with the same name replaces any handler bound earlier on this
                // messenger.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OTAPlugin.getDevicesFirmwareInfo", new StandardMessageCodec());
                if (api != null) {
                    // The reply is sent only when the implementation calls the Result, so the
                    // implementation may answer after getDevicesFirmwareInfo has returned. Each
                    // message gets a fresh map.
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            api.getDevicesFirmwareInfo(new Result<DevicesFirmwareInfos>() {
                                @Override
                                public void success(DevicesFirmwareInfos result) {
                                    wrapped.put("result", result == null ? null : result.toMap());
                                    reply.reply(wrapped);
                                }

                                @Override
                                public void error(Throwable error) {
                                    wrapped.put("error", wrapError(error));
                                    reply.reply(wrapped);
                                }
                            });
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    // Removes any handler bound to this channel name.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OTAPlugin.getEnableOTADevices", new StandardMessageCodec());
                if (api != null) {
                    // Follows the same pattern as getDevicesFirmwareInfo: the reply waits until
                    // the implementation calls the Result.
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            api.getEnableOTADevices(new Result<GetOTADeviceResult>() {
                                @Override
                                public void success(GetOTADeviceResult result) {
                                    wrapped.put("result", result == null ? null : result.toMap());
                                    reply.reply(wrapped);
                                }

                                @Override
                                public void error(Throwable error) {
                                    wrapped.put("error", wrapError(error));
                                    reply.reply(wrapped);
                                }
                            });
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                            reply.reply(wrapped);
                        }
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OTAPlugin.startOTA", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message must be the map Dart encodes for OTAParams. A null or
                            // malformed message throws inside fromMap and is returned as an error.
                            OTAParams input = OTAParams.fromMap((Map<String, Object>) message);
                            api.startOTA(input);
                            // The reply goes out as soon as startOTA returns, with a null result.
                            // It says nothing about how the update itself ends.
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

    /**
     * Progress and end of a firmware update, sent to Dart.
     */
    public static class OTACallback {
        /**
         * All three senders share this messenger, and each call builds a fresh channel on it.
         */
        private final BinaryMessenger binaryMessenger;

        public OTACallback(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * Sends the map of the params on the completion channel. messageArg must not be null,
         * because toMap is called on it directly.
         */
        public void onComplete(OTACallbackParams messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OTACallback.onComplete", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Same as onComplete, but on the failure channel.
         */
        public void onFailed(OTACallbackParams messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OTACallback.onFailed", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Same as onComplete, but on the progress channel. The progress is sent as a Long, or null
         * if it was never set.
         */
        public void onProgress(OTACallbackParams messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.OTACallback.onProgress", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
