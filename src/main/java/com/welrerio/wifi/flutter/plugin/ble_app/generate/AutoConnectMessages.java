/*
 * Connects the Dart auto-connect page to an Android implementation of AutoConnectPlugin over six
 * BasicMessageChannel channels. setup registers one handler per method. Each handler turns the
 * incoming map into a parameter object with that class's fromMap, calls the matching
 * AutoConnectPlugin method, and replies with a map built by toMap or wrapError. connect and
 * getCurrentConnectingInfo reply through a Result callback, so their reply goes out whenever the
 * implementation calls it; the other four reply as soon as the method returns. An exception thrown
 * while decoding or inside the call becomes an error reply instead of escaping the handler.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel classes of the BLE auto-connect page.
 * Each message is a string-keyed map for StandardMessageCodec; each host reply is a map holding
 * either "result" or "error" (code, message, details).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AutoConnectMessages {

    // code is the class's simple name, message is toString(), and details is always null. For
    // example, an IllegalStateException("busy") gives code "IllegalStateException" and message
    // "java.lang.IllegalStateException: busy".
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
         * In setup's handlers, success puts the value's toMap() under "result", or null when the
         * value is null, and sends the reply.
         */
        void success(T result);

        /**
         * error puts wrapError(error) under "error" and sends the reply. Until one of the two is
         * called, the call from Dart stays unanswered.
         */
        void error(Throwable error);
    }

    public static class ConnectParams {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        /**
         * Writes only the "mac" key, which is the one fromMap reads back.
         */
        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            return toMapResult;
        }

        /**
         * A missing "mac" key leaves mac null. A non-String value throws ClassCastException, and a
         * null message throws NullPointerException on map.get; setup's handler turns either into
         * an error reply.
         */
        static ConnectParams fromMap(Map<String, Object> map) {
            ConnectParams fromMapResult = new ConnectParams();
            fromMapResult.mac = (String) map.get("mac");
            return fromMapResult;
        }
    }

    public static class ConnectResult {
        private Boolean success;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean setterArg) {
            this.success = setterArg;
        }

        /**
         * Sent back as {"success": value}. A null success goes out as a null entry rather than
         * being left out.
         */
        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("success", success);
            return toMapResult;
        }

        static ConnectResult fromMap(Map<String, Object> map) {
            ConnectResult fromMapResult = new ConnectResult();
            fromMapResult.success = (Boolean) map.get("success");
            return fromMapResult;
        }
    }

    /**
     * The MAC being connected, null when no connect is pending.
     */
    public static class ConnectInfo {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        /**
         * A pending connect comes back as {"mac": "..."} and none as {"mac": null}. A null
         * ConnectInfo passed to success makes the whole result null instead.
         */
        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            return toMapResult;
        }

        static ConnectInfo fromMap(Map<String, Object> map) {
            ConnectInfo fromMapResult = new ConnectInfo();
            fromMapResult.mac = (String) map.get("mac");
            return fromMapResult;
        }
    }

    /**
     * The last state Dart saw of a device (id is its MAC).
     */
    public static class AutoConnectCacheData {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String setterArg) {
            this.id = setterArg;
        }

        private Long version;

        public Long getVersion() {
            return version;
        }

        public void setVersion(Long setterArg) {
            this.version = setterArg;
        }

        private String stateHex;

        public String getStateHex() {
            return stateHex;
        }

        public void setStateHex(String setterArg) {
            this.stateHex = setterArg;
        }

        /**
         * Uses the same three keys that fromMap reads.
         */
        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("id", id);
            toMapResult.put("version", version);
            toMapResult.put("stateHex", stateHex);
            return toMapResult;
        }

        static AutoConnectCacheData fromMap(Map<String, Object> map) {
            AutoConnectCacheData fromMapResult = new AutoConnectCacheData();
            fromMapResult.id = (String) map.get("id");
            // StandardMessageCodec decodes a Dart int as Integer when it fits in 32 bits and as
            // Long otherwise, so the value is read through Number. For example, 7 arrives as
            // Integer 7 and becomes 7L, and 5000000000 arrives as a Long. A missing key stays null
            // instead of failing on unboxing.
            fromMapResult.version = (map.get("version") == null) ? null : ((Number) map.get("version")).longValue();
            fromMapResult.stateHex = (String) map.get("stateHex");
            return fromMapResult;
        }
    }

    public static class SetIsBackgroundConnectingParams {
        private Boolean isConnecting;

        public Boolean getIsConnecting() {
            return isConnecting;
        }

        public void setIsConnecting(Boolean setterArg) {
            this.isConnecting = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isConnecting", isConnecting);
            return toMapResult;
        }

        static SetIsBackgroundConnectingParams fromMap(Map<String, Object> map) {
            SetIsBackgroundConnectingParams fromMapResult = new SetIsBackgroundConnectingParams();
            // A null or missing isConnecting stays null and reaches the implementation as is, with
            // no default applied.
            fromMapResult.isConnecting = (Boolean) map.get("isConnecting");
            return fromMapResult;
        }
    }

    /**
     * Calls from Dart to connect the BLE devices it shows.
     */
    public interface AutoConnectPlugin {
        /**
         * The reply to Dart goes out only when the implementation calls result.success or
         * result.error, which may happen after this method returns.
         */
        void connect(ConnectParams connectParams, Result<ConnectResult> result);

        /**
         * setup replies with a null result once this method returns; if it throws, setup sends an
         * error reply.
         */
        void disconnect(ConnectParams connectParams);

        /**
         * This method takes no arguments, and its handler never reads the incoming message.
         */
        void getCurrentConnectingInfo(Result<ConnectInfo> result);

        /**
         * The version arrives already converted to Long by AutoConnectCacheData.fromMap.
         */
        void setAutoConnectCacheData(AutoConnectCacheData autoConnectCacheData);

        void setIsBackgroundConnecting(SetIsBackgroundConnectingParams setIsBackgroundConnectingParams);

        void cancelConnect();

        /**
         * Binds each method to its channel "dev.flutter.pigeon.AutoConnectPlugin.<method>"; a null api clears them all.
         */
        static void setup(BinaryMessenger binaryMessenger, AutoConnectPlugin api) {
            {
                // Each block builds its own channel with a new StandardMessageCodec. The name must
                // match the one the Dart side calls, or its messages find no handler here.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AutoConnectPlugin.connect", new StandardMessageCodec());
                // With a null api every handler is removed, so Dart calls on these channels go
                // unhandled until setup runs again with an implementation.
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        // A new map is made per message, so overlapping calls never share a reply
                        // map.
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // Decoding sits inside the try, so a malformed message, such as a
                            // wrong value type or null, becomes an error reply.
                            ConnectParams input = ConnectParams.fromMap((Map<String, Object>) message);
                            api.connect(input, new Result<ConnectResult>() {
                                @Override
                                public void success(ConnectResult result) {
                                    // A null ConnectResult is sent as a null result, not as an
                                    // error.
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
                            // Reached only when decoding or api.connect throws before returning;
                            // an error the implementation reports later goes through Result.error
                            // instead.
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AutoConnectPlugin.disconnect", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            ConnectParams input = ConnectParams.fromMap((Map<String, Object>) message);
                            api.disconnect(input);
                            // The reply is sent only after api.disconnect returns, so a slow
                            // disconnect delays it.
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // The reply is sent on both paths; wrapped holds either "result" or
                        // "error", never both.
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AutoConnectPlugin.getCurrentConnectingInfo", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message is ignored, and the reply waits for the Result callback
                            // as it does for connect.
                            api.getCurrentConnectingInfo(new Result<ConnectInfo>() {
                                @Override
                                public void success(ConnectInfo result) {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AutoConnectPlugin.setAutoConnectCacheData", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The version is converted through Number inside fromMap, so an
                            // Integer or Long from the codec both decode.
                            AutoConnectCacheData input = AutoConnectCacheData.fromMap((Map<String, Object>) message);
                            api.setAutoConnectCacheData(input);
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AutoConnectPlugin.setIsBackgroundConnecting", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            SetIsBackgroundConnectingParams input = SetIsBackgroundConnectingParams.fromMap((Map<String, Object>) message);
                            api.setIsBackgroundConnecting(input);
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AutoConnectPlugin.cancelConnect", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // cancelConnect takes no arguments, and the incoming message is not
                            // read.
                            api.cancelConnect();
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // The reply goes out whether or not cancelConnect threw.
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }
}
