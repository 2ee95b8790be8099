/*
 * Exposes one synchronous host call, getUserInfo, to Dart over a Flutter message channel. setup
 * registers a handler that calls the implementation and converts the returned BusinessUserInfo
 * into a string-keyed map. It replies with that map under "result", or with a map built by
 * wrapError under "error". The map keys in toMap and fromMap, including the spelling "cliendId",
 * are the contract with the Dart side.
 */
package com.welrerio.wifi.flutter.plugin.business.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel classes of the business module.
 * Each message is a string-keyed map for StandardMessageCodec; each host reply is a map holding
 * either "result" or "error" (code, message, details).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BusinessMessages {

    // Builds the error reply: code is the exception's simple class name, message is its toString,
    // and details is always null.
    private static HashMap<String, Object> wrapError(Throwable exception) {
        HashMap<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }


    public static class BusinessUserInfo {
        private String userId;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String setterArg) {
            this.userId = setterArg;
        }

        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String setterArg) {
            this.token = setterArg;
        }

        /**
         * The key is spelled "cliendId" in both toMap and fromMap. Renaming only the field or only
         * the key breaks decoding on the other side.
         */
        private String cliendId;

        public String getCliendId() {
            return cliendId;
        }

        public void setCliendId(String setterArg) {
            this.cliendId = setterArg;
        }

        private String appKey;

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String setterArg) {
            this.appKey = setterArg;
        }

        private String appName;

        public String getAppName() {
            return appName;
        }

        public void setAppName(String setterArg) {
            this.appName = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("userId", userId);
            toMapResult.put("token", token);
            toMapResult.put("cliendId", cliendId);
            toMapResult.put("appKey", appKey);
            toMapResult.put("appName", appName);
            return toMapResult;
        }

        /**
         * Missing keys become null fields, and a non-string value throws ClassCastException.
         */
        static BusinessUserInfo fromMap(Map<String, Object> map) {
            BusinessUserInfo fromMapResult = new BusinessUserInfo();
            fromMapResult.userId = (String) map.get("userId");
            fromMapResult.token = (String) map.get("token");
            fromMapResult.cliendId = (String) map.get("cliendId");
            fromMapResult.appKey = (String) map.get("appKey");
            fromMapResult.appName = (String) map.get("appName");
            return fromMapResult;
        }
    }

    /**
     * Calls from the business module in Dart.
     */
    public interface BusinessApi {
        /**
         * Called synchronously inside the channel handler, and its value is sent at once. A null
         * return becomes a null result, not an error.
         */
        BusinessUserInfo getUserInfo();

        /**
         * Binds each method to its channel "dev.flutter.pigeon.BusinessApi.<method>"; a null api clears them all.
         */
        static void setup(BinaryMessenger binaryMessenger, BusinessApi api) {
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.BusinessApi.getUserInfo", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // Any Exception from getUserInfo or from toMap becomes an error reply,
                            // so the reply below is always sent exactly once.
                            BusinessUserInfo output = api.getUserInfo();
                            wrapped.put("result", output == null ? null : output.toMap());
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    // Removes the handler bound to this channel name.
                    channel.setMessageHandler(null);
                }
            }
        }
    }
}
