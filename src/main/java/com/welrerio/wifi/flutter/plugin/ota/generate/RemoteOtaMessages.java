/*
 * Defines the message types and channel wiring for the OTA exchange between native code and
 * Flutter. Each message class converts to and from a HashMap keyed by field name, and
 * StandardMessageCodec carries that map over a BasicMessageChannel. RemoteOtaApi.setup binds two
 * named channels from Flutter to a native handler and answers every call with a map holding either
 * "result" or "error". FlutterRemoteOtaApi sends a RemoteOtaMessage the other way on a third
 * channel. The channel name is the only link between sender and handler, so it must be identical
 * on both ends.
 */
package com.welrerio.wifi.flutter.plugin.ota.generate;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/**
 * Generated class from Pigeon.
 */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression"})
public class RemoteOtaMessages {

    // Packs an exception into the error map; for example, new IllegalStateException("x") gives
    // code "IllegalStateException", message "java.lang.IllegalStateException: x" and details null.
    @NonNull
    private static HashMap wrapError(@NonNull Exception exception) {
        HashMap errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    public static class AppConfigMessage {
        private String baseUrl;

        public String getBaseUrl() {
            return baseUrl;
        }

        /**
         * fromMap writes the fields directly rather than through these setters, so a null read
         * from a map still ends up stored.
         */
        public void setBaseUrl(@NonNull String setterArg) {
            this.baseUrl = setterArg;
        }

        private String appKey;

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(@NonNull String setterArg) {
            this.appKey = setterArg;
        }

        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(@NonNull String setterArg) {
            this.token = setterArg;
        }

        public AppConfigMessage() {
        }

        /**
         * Casts each entry to String. A missing key yields null, and a non-String value throws
         * ClassCastException.
         */
        static AppConfigMessage fromMap(HashMap map) {
            AppConfigMessage fromMapResult = new AppConfigMessage();
            Object baseUrl = map.get("baseUrl");
            fromMapResult.baseUrl = (String) baseUrl;
            Object appKey = map.get("appKey");
            fromMapResult.appKey = (String) appKey;
            Object token = map.get("token");
            fromMapResult.token = (String) token;
            return fromMapResult;
        }

        /**
         * The keys match those read in fromMap, so a round trip through the map keeps all three
         * fields.
         */
        HashMap toMap() {
            HashMap toMapResult = new HashMap<>();
            toMapResult.put("baseUrl", baseUrl);
            toMapResult.put("appKey", appKey);
            toMapResult.put("token", token);
            return toMapResult;
        }
    }

    public static class OtaResultMessage {
        private String data;

        public String getData() {
            return data;
        }

        public void setData(@NonNull String setterArg) {
            this.data = setterArg;
        }

        public OtaResultMessage() {
        }

        /**
         * Same pattern as the other messages: a missing "data" key leaves data null.
         */
        static OtaResultMessage fromMap(HashMap map) {
            OtaResultMessage fromMapResult = new OtaResultMessage();
            Object data = map.get("data");
            fromMapResult.data = (String) data;
            return fromMapResult;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap<>();
            toMapResult.put("data", data);
            return toMapResult;
        }
    }

    public static class RemoteOtaMessage {
        private String body;

        public String getBody() {
            return body;
        }

        public void setBody(@NonNull String setterArg) {
            this.body = setterArg;
        }

        public RemoteOtaMessage() {
        }

        /**
         * A missing "body" key leaves body null; a non-String value throws during the cast.
         */
        static RemoteOtaMessage fromMap(HashMap map) {
            RemoteOtaMessage fromMapResult = new RemoteOtaMessage();
            Object body = map.get("body");
            fromMapResult.body = (String) body;
            return fromMapResult;
        }

        HashMap toMap() {
            HashMap toMapResult = new HashMap<>();
            toMapResult.put("body", body);
            return toMapResult;
        }
    }

    /**
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface RemoteOtaApi {
        AppConfigMessage getAppConfig();

        void popToNativeWithResult(@NonNull OtaResultMessage result);

        /**
         * Sets up an instance of `RemoteOtaApi` to handle messages through the `binaryMessenger`.
         */
        static void setup(BinaryMessenger binaryMessenger, RemoteOtaApi api) {
            {
                // Each block creates its own channel, and the channel name identifies which method
                // it serves.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.RemoteOtaApi.getAppConfig", new StandardMessageCodec());
                // A null api unregisters the handler instead of installing one;
                // onDetachedFromEngine relies on this.
                if (api != null) {
                    // The incoming message is ignored because getAppConfig takes no arguments.
                    channel.setMessageHandler((message, reply) -> {
                        HashMap wrapped = new HashMap<>();
                        try {
                            AppConfigMessage output = api.getAppConfig();
                            // If getAppConfig returns null, toMap throws a NullPointerException,
                            // which is caught and reported as an error.
                            wrapped.put("result", output.toMap());
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // Exactly one reply is sent per call, carrying either the result or the
                        // error.
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.RemoteOtaApi.popToNativeWithResult", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap wrapped = new HashMap<>();
                        try {
                            // The message is expected to be a HashMap; any other shape throws and
                            // is reported back as an error.
                            OtaResultMessage resultArg = OtaResultMessage.fromMap((HashMap) message);
                            api.popToNativeWithResult(resultArg);
                            // A "result" key with a null value signals success with nothing
                            // returned.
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
     * Generated class from Pigeon that represents Flutter messages that can be called from Java.
     */
    public static class FlutterRemoteOtaApi {
        /**
         * Kept so that each onMQTTDataUpdate call can build its channel on the same messenger.
         */
        private final BinaryMessenger binaryMessenger;

        public FlutterRemoteOtaApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Public interface for sending reply.
         */
        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * A new channel object is created on every call, using the same name each time.
         */
        public void onMQTTDataUpdate(@NonNull RemoteOtaMessage messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterRemoteOtaApi.onMQTTDataUpdate", new StandardMessageCodec());
            // The callback always receives null, whatever Flutter replies, so it signals only that
            // the send completed.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
