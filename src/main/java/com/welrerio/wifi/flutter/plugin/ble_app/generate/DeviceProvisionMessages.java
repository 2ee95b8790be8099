/*
 * Defines the message types and channel handling for scanning and provisioning BLE devices between
 * Dart and the host. DeviceProvisionPlugin.setup registers a handler for each of five calls.
 * startScan, stopScan and stopProvisionDevice reply as soon as the api returns.
 * getSearchDeviceInfo and provisionDevice pass a Result to the api and reply only when it calls
 * success or error, so the answer can come later. ScanResultNotify works in the other direction
 * and pushes scan results and timeouts to Dart. Every data class converts to and from a
 * string-keyed map with matching keys, and fromMap widens each numeric field to Long.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel classes of BLE device scanning and provisioning.
 * Each message is a string-keyed map for StandardMessageCodec; each host reply is a map holding
 * either "result" or "error" (code, message, details).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DeviceProvisionMessages {

    // Builds the same error shape as the other channel class: simple class name as code,
    // toString() as message, and details always null.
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
         * The setup handler sends its reply from inside success or error, so Dart gets no answer
         * until the api calls one of them.
         */
        void success(T result);

        void error(Throwable error);
    }

    /**
     * type is the entity type to scan for ("BLE", "BROADCAST_BLUE", else both); timeout in ms.
     */
    public static class ScanParam {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String setterArg) {
            this.type = setterArg;
        }

        /**
         * In milliseconds. Null when Dart leaves it out, because fromMap sets no default.
         */
        private Long timeout;

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(Long setterArg) {
            this.timeout = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("type", type);
            toMapResult.put("timeout", timeout);
            return toMapResult;
        }

        static ScanParam fromMap(Map<String, Object> map) {
            ScanParam fromMapResult = new ScanParam();
            fromMapResult.type = (String) map.get("type");
            // StandardMessageCodec decodes a Dart int that fits in 32 bits as Integer and a larger
            // one as Long, so the value is read as Number and widened. For example, an Integer
            // 10000 becomes 10000L.
            fromMapResult.timeout = (map.get("timeout") == null) ? null : ((Number) map.get("timeout")).longValue();
            return fromMapResult;
        }
    }

    public static class GetSearchDeviceParam {
        /**
         * The only field. getSearchDeviceInfo receives it to name the device whose details it
         * returns.
         */
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            return toMapResult;
        }

        static GetSearchDeviceParam fromMap(Map<String, Object> map) {
            GetSearchDeviceParam fromMapResult = new GetSearchDeviceParam();
            fromMapResult.mac = (String) map.get("mac");
            return fromMapResult;
        }
    }

    // deviceMac names the target device. provisionData passes through unchanged as a string-keyed
    // map.
    public static class ProvisionParam {
        private String deviceMac;

        public String getDeviceMac() {
            return deviceMac;
        }

        public void setDeviceMac(String setterArg) {
            this.deviceMac = setterArg;
        }

        private Map<String, Object> provisionData;

        public Map<String, Object> getProvisionData() {
            return provisionData;
        }

        public void setProvisionData(Map<String, Object> setterArg) {
            this.provisionData = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("deviceMac", deviceMac);
            toMapResult.put("provisionData", provisionData);
            return toMapResult;
        }

        static ProvisionParam fromMap(Map<String, Object> map) {
            ProvisionParam fromMapResult = new ProvisionParam();
            fromMapResult.deviceMac = (String) map.get("deviceMac");
            // Cast without copying or checking contents, so the api sees the decoded map itself. A
            // non-map value throws ClassCastException, which the handler reports as an error.
            fromMapResult.provisionData = (Map<String, Object>) map.get("provisionData");
            return fromMapResult;
        }
    }

    /**
     * code 0 is success.
     */
    public static class ProvisionDeviceResult {
        /**
         * Long, because the codec may decode the Dart int as Integer or Long and fromMap widens
         * both.
         */
        private Long code;

        public Long getCode() {
            return code;
        }

        public void setCode(Long setterArg) {
            this.code = setterArg;
        }

        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("msg", msg);
            return toMapResult;
        }

        static ProvisionDeviceResult fromMap(Map<String, Object> map) {
            ProvisionDeviceResult fromMapResult = new ProvisionDeviceResult();
            // Same Number-to-Long widening as ScanParam.timeout. A missing code stays null and is
            // not read as 0.
            fromMapResult.code = (map.get("code") == null) ? null : ((Number) map.get("code")).longValue();
            fromMapResult.msg = (String) map.get("msg");
            return fromMapResult;
        }
    }

    // One scanned device as sent back by getSearchDeviceInfo. The numeric fields are Long and any
    // field may be null.
    public static class NativeSearchDevice {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String setterArg) {
            this.name = setterArg;
        }

        private String entityType;

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String setterArg) {
            this.entityType = setterArg;
        }

        private String macAddress;

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String setterArg) {
            this.macAddress = setterArg;
        }

        private Long firmwareVer;

        public Long getFirmwareVer() {
            return firmwareVer;
        }

        public void setFirmwareVer(Long setterArg) {
            this.firmwareVer = setterArg;
        }

        private Long productId;

        public Long getProductId() {
            return productId;
        }

        public void setProductId(Long setterArg) {
            this.productId = setterArg;
        }

        /**
         * Typed as HashMap, so fromMap throws ClassCastException for any other Map type.
         * StandardMessageCodec decodes maps into HashMap, so maps that come through the codec fit.
         */
        private HashMap<Object, Object> detail;

        public HashMap<Object, Object> getDetail() {
            return detail;
        }

        public void setDetail(HashMap<Object, Object> setterArg) {
            this.detail = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("name", name);
            toMapResult.put("entityType", entityType);
            toMapResult.put("macAddress", macAddress);
            toMapResult.put("firmwareVer", firmwareVer);
            toMapResult.put("productId", productId);
            toMapResult.put("detail", detail);
            return toMapResult;
        }

        /**
         * A missing key leaves that field null. A value of the wrong type throws
         * ClassCastException, which a setup handler turns into an "error" reply.
         */
        static NativeSearchDevice fromMap(Map<String, Object> map) {
            NativeSearchDevice fromMapResult = new NativeSearchDevice();
            fromMapResult.name = (String) map.get("name");
            fromMapResult.entityType = (String) map.get("entityType");
            fromMapResult.macAddress = (String) map.get("macAddress");
            fromMapResult.firmwareVer = (map.get("firmwareVer") == null) ? null : ((Number) map.get("firmwareVer")).longValue();
            fromMapResult.productId = (map.get("productId") == null) ? null : ((Number) map.get("productId")).longValue();
            fromMapResult.detail = (HashMap<Object, Object>) map.get("detail");
            return fromMapResult;
        }
    }

    /**
     * Every device found by the current scan, each as JSON.
     */
    public static class NativeSearchDevices {
        /**
         * Each element is one device already turned into JSON by the caller. scanResult sends the
         * list as it stands.
         */
        private List<String> json;

        public List<String> getJson() {
            return json;
        }

        public void setJson(List<String> setterArg) {
            this.json = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("json", json);
            return toMapResult;
        }

        static NativeSearchDevices fromMap(Map<String, Object> map) {
            NativeSearchDevices fromMapResult = new NativeSearchDevices();
            // An unchecked cast, so non-String elements are only found when a caller reads them.
            fromMapResult.json = (List<String>) map.get("json");
            return fromMapResult;
        }
    }

    // Payload of ScanResultNotify.onTimeout. Its only field, type, is copied as is under the key
    // "type".
    public static class TimeoutParam {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String setterArg) {
            this.type = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("type", type);
            return toMapResult;
        }

        static TimeoutParam fromMap(Map<String, Object> map) {
            TimeoutParam fromMapResult = new TimeoutParam();
            fromMapResult.type = (String) map.get("type");
            return fromMapResult;
        }
    }

    /**
     * Calls from Dart to scan for and provision new BLE devices.
     */
    public interface DeviceProvisionPlugin {
        void startScan(ScanParam scanParam);

        void stopScan();

        void getSearchDeviceInfo(GetSearchDeviceParam getSearchDeviceParam, Result<NativeSearchDevice> result);

        void provisionDevice(ProvisionParam provisionParam, Result<ProvisionDeviceResult> result);

        void stopProvisionDevice();

        /**
         * Binds each method to its channel "dev.flutter.pigeon.DeviceProvisionPlugin.<method>"; a null api clears them all.
         */
        static void setup(BinaryMessenger binaryMessenger, DeviceProvisionPlugin api) {
            {
                // Each block creates the channel for one method name and then installs or clears
                // its handler.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.DeviceProvisionPlugin.startScan", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            ScanParam input = ScanParam.fromMap((Map<String, Object>) message);
                            // The reply is sent as soon as startScan returns and carries no data.
                            // Devices found later can only reach Dart by another path, such as
                            // ScanResultNotify.scanResult.
                            api.startScan(input);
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.DeviceProvisionPlugin.stopScan", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message is never read, because stopScan takes no arguments.
                            api.stopScan();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.DeviceProvisionPlugin.getSearchDeviceInfo", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        // The anonymous Result captures wrapped and reply, so this map is the one
                        // filled and sent whenever the api answers, possibly after the handler
                        // lambda has returned.
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            GetSearchDeviceParam input = GetSearchDeviceParam.fromMap((Map<String, Object>) message);
                            // The api may call the Result at once or later. Either way the reply
                            // is sent from inside success or error and not after this call
                            // returns.
                            api.getSearchDeviceInfo(input, new Result<NativeSearchDevice>() {
                                @Override
                                public void success(NativeSearchDevice result) {
                                    // A null device still sends a "result" key with a null value,
                                    // so Dart sees success, not an error.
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
                            // Reached when parsing fails or getSearchDeviceInfo throws before
                            // returning. The error reply is sent here at once.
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.DeviceProvisionPlugin.provisionDevice", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            ProvisionParam input = ProvisionParam.fromMap((Map<String, Object>) message);
                            // Same pattern as getSearchDeviceInfo. The outcome reaches Dart only
                            // when the api calls the Result.
                            api.provisionDevice(input, new Result<ProvisionDeviceResult>() {
                                @Override
                                public void success(ProvisionDeviceResult result) {
                                    // The map holds code and msg, and code 0 means success. A
                                    // failed provisioning can therefore arrive as "result" with a
                                    // non-zero code, and not as "error".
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
                            // Covers a null or malformed message and any synchronous throw from
                            // provisionDevice.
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.DeviceProvisionPlugin.stopProvisionDevice", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message is never read. The reply follows as soon as
                            // stopProvisionDevice returns.
                            api.stopProvisionDevice();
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
     * Scan results sent to Dart.
     */
    public static class ScanResultNotify {
        /**
         * Messages to Dart go out on this messenger. Each send builds a new channel object for its
         * name.
         */
        private final BinaryMessenger binaryMessenger;

        public ScanResultNotify(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * Sends the device list to Dart. messageArg must not be null, because toMap is called on
         * it before sending.
         */
        public void scanResult(NativeSearchDevices messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ScanResultNotify.scanResult", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Tells Dart that a scan of the given type timed out. messageArg must not be null for the
         * same reason as in scanResult.
         */
        public void onTimeout(TimeoutParam messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ScanResultNotify.onTimeout", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
