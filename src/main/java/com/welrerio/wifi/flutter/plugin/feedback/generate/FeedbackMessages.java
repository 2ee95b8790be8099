/*
 * Defines the data types and channel wiring behind two calls from Flutter, getFeedbackInfo and
 * getUserInfo. Each data class has a builder, and toList and fromList map its fields to and from a
 * positional list. The codec writes a type byte, 128 or 129, before that list and reads it back
 * the same way. setup binds one channel per call. Each handler calls the api and replies with a
 * one-element list holding the result, or with wrapError's three-element list if the call throws.
 * The field order in toList must match the indexes in fromList.
 */
package com.welrerio.wifi.flutter.plugin.feedback.generate;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackMessages {
    /**
     * Error carrying a code and details, returned to Flutter by {@link #wrapError}.
     */
    public static class FlutterError extends RuntimeException {

        /**
         * The error code.
         */
        public final String code;

        /**
         * The error details. Must be a datatype supported by the api codec.
         */
        public final Object details;

        /**
         * The message is passed to RuntimeException, so getMessage returns it when wrapError
         * builds the reply.
         */
        public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    @NonNull
    protected static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        // The result always has three elements. A FlutterError gives code, message and details.
        // Any other throwable puts its toString in the code slot, its simple class name in the
        // message slot, and its cause plus stack trace text in the details slot. For example, new
        // IllegalStateException("x") yields ["java.lang.IllegalStateException: x",
        // "IllegalStateException", "Cause: null, Stacktrace: ..."].
        ArrayList<Object> errorList = new ArrayList<Object>(3);
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(exception.toString());
            errorList.add(exception.getClass().getSimpleName());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
        return errorList;
    }

    /**
     * Mutable holder of eight nullable fields. Every field may be null on either side of the
     * channel.
     */
    public final static class FeedbackInfo {
        private @Nullable
        String emailAccount;

        public @Nullable
        String getEmailAccount() {
            return emailAccount;
        }

        public void setEmailAccount(@Nullable String setterArg) {
            this.emailAccount = setterArg;
        }

        private @Nullable
        String uid;

        public @Nullable
        String getUid() {
            return uid;
        }

        public void setUid(@Nullable String setterArg) {
            this.uid = setterArg;
        }

        private @Nullable
        String homeId;

        public @Nullable
        String getHomeId() {
            return homeId;
        }

        public void setHomeId(@Nullable String setterArg) {
            this.homeId = setterArg;
        }

        private @Nullable
        String nickname;

        public @Nullable
        String getNickname() {
            return nickname;
        }

        public void setNickname(@Nullable String setterArg) {
            this.nickname = setterArg;
        }

        /**
         * As FeedbackPlugin fills it, each element is one device serialized as a JSON string.
         */
        private @Nullable
        List<String> allDevice;

        public @Nullable
        List<String> getAllDevice() {
            return allDevice;
        }

        public void setAllDevice(@Nullable List<String> setterArg) {
            this.allDevice = setterArg;
        }

        private @Nullable
        String logContent;

        public @Nullable
        String getLogContent() {
            return logContent;
        }

        public void setLogContent(@Nullable String setterArg) {
            this.logContent = setterArg;
        }

        private @Nullable
        String currentSSID;

        public @Nullable
        String getCurrentSSID() {
            return currentSSID;
        }

        public void setCurrentSSID(@Nullable String setterArg) {
            this.currentSSID = setterArg;
        }

        /**
         * Values must be types the codec can write, or encoding the reply fails.
         */
        private @Nullable
        Map<String, Object> attributes;

        public @Nullable
        Map<String, Object> getAttributes() {
            return attributes;
        }

        public void setAttributes(@Nullable Map<String, Object> setterArg) {
            this.attributes = setterArg;
        }

        /**
         * Setters store the given references and return the builder for chaining. Lists and maps
         * are not copied, so later changes to them show in the built object.
         */
        public static final class Builder {

            private @Nullable
            String emailAccount;

            public @NonNull
            Builder setEmailAccount(@Nullable String setterArg) {
                this.emailAccount = setterArg;
                return this;
            }

            private @Nullable
            String uid;

            public @NonNull
            Builder setUid(@Nullable String setterArg) {
                this.uid = setterArg;
                return this;
            }

            private @Nullable
            String homeId;

            public @NonNull
            Builder setHomeId(@Nullable String setterArg) {
                this.homeId = setterArg;
                return this;
            }

            private @Nullable
            String nickname;

            public @NonNull
            Builder setNickname(@Nullable String setterArg) {
                this.nickname = setterArg;
                return this;
            }

            private @Nullable
            List<String> allDevice;

            public @NonNull
            Builder setAllDevice(@Nullable List<String> setterArg) {
                this.allDevice = setterArg;
                return this;
            }

            private @Nullable
            String logContent;

            public @NonNull
            Builder setLogContent(@Nullable String setterArg) {
                this.logContent = setterArg;
                return this;
            }

            private @Nullable
            String currentSSID;

            public @NonNull
            Builder setCurrentSSID(@Nullable String setterArg) {
                this.currentSSID = setterArg;
                return this;
            }

            private @Nullable
            Map<String, Object> attributes;

            public @NonNull
            Builder setAttributes(@Nullable Map<String, Object> setterArg) {
                this.attributes = setterArg;
                return this;
            }

            /**
             * Any field that was never set stays null. Each call creates a new instance, so one
             * builder can produce several.
             */
            public @NonNull
            FeedbackInfo build() {
                FeedbackInfo pigeonReturn = new FeedbackInfo();
                pigeonReturn.setEmailAccount(emailAccount);
                pigeonReturn.setUid(uid);
                pigeonReturn.setHomeId(homeId);
                pigeonReturn.setNickname(nickname);
                pigeonReturn.setAllDevice(allDevice);
                pigeonReturn.setLogContent(logContent);
                pigeonReturn.setCurrentSSID(currentSSID);
                pigeonReturn.setAttributes(attributes);
                return pigeonReturn;
            }
        }

        @NonNull
        ArrayList<Object> toList() {
            // Indexes 0 to 7 form the wire layout that fromList reads back. Reordering one side
            // without the other would swap fields across the channel.
            ArrayList<Object> toListResult = new ArrayList<Object>(8);
            toListResult.add(emailAccount);
            toListResult.add(uid);
            toListResult.add(homeId);
            toListResult.add(nickname);
            toListResult.add(allDevice);
            toListResult.add(logContent);
            toListResult.add(currentSSID);
            toListResult.add(attributes);
            return toListResult;
        }

        static @NonNull
        FeedbackInfo fromList(@NonNull ArrayList<Object> list) {
            FeedbackInfo pigeonResult = new FeedbackInfo();
            Object emailAccount = list.get(0);
            pigeonResult.setEmailAccount((String) emailAccount);
            Object uid = list.get(1);
            pigeonResult.setUid((String) uid);
            Object homeId = list.get(2);
            pigeonResult.setHomeId((String) homeId);
            Object nickname = list.get(3);
            pigeonResult.setNickname((String) nickname);
            Object allDevice = list.get(4);
            pigeonResult.setAllDevice((List<String>) allDevice);
            Object logContent = list.get(5);
            pigeonResult.setLogContent((String) logContent);
            Object currentSSID = list.get(6);
            pigeonResult.setCurrentSSID((String) currentSSID);
            Object attributes = list.get(7);
            pigeonResult.setAttributes((Map<String, Object>) attributes);
            return pigeonResult;
        }
    }

    /**
     * Five nullable fields, using the same builder and positional-list pattern as FeedbackInfo.
     */
    public final static class FeedbackUserInfo {
        private @Nullable
        String userId;

        public @Nullable
        String getUserId() {
            return userId;
        }

        public void setUserId(@Nullable String setterArg) {
            this.userId = setterArg;
        }

        private @Nullable
        String token;

        public @Nullable
        String getToken() {
            return token;
        }

        public void setToken(@Nullable String setterArg) {
            this.token = setterArg;
        }

        private @Nullable
        String cliendId;

        public @Nullable
        String getCliendId() {
            return cliendId;
        }

        public void setCliendId(@Nullable String setterArg) {
            this.cliendId = setterArg;
        }

        private @Nullable
        String appKey;

        public @Nullable
        String getAppKey() {
            return appKey;
        }

        public void setAppKey(@Nullable String setterArg) {
            this.appKey = setterArg;
        }

        private @Nullable
        String appName;

        public @Nullable
        String getAppName() {
            return appName;
        }

        public void setAppName(@Nullable String setterArg) {
            this.appName = setterArg;
        }

        public static final class Builder {

            private @Nullable
            String userId;

            public @NonNull
            Builder setUserId(@Nullable String setterArg) {
                this.userId = setterArg;
                return this;
            }

            private @Nullable
            String token;

            public @NonNull
            Builder setToken(@Nullable String setterArg) {
                this.token = setterArg;
                return this;
            }

            private @Nullable
            String cliendId;

            public @NonNull
            Builder setCliendId(@Nullable String setterArg) {
                this.cliendId = setterArg;
                return this;
            }

            private @Nullable
            String appKey;

            public @NonNull
            Builder setAppKey(@Nullable String setterArg) {
                this.appKey = setterArg;
                return this;
            }

            private @Nullable
            String appName;

            public @NonNull
            Builder setAppName(@Nullable String setterArg) {
                this.appName = setterArg;
                return this;
            }

            public @NonNull
            FeedbackUserInfo build() {
                FeedbackUserInfo pigeonReturn = new FeedbackUserInfo();
                pigeonReturn.setUserId(userId);
                pigeonReturn.setToken(token);
                pigeonReturn.setCliendId(cliendId);
                pigeonReturn.setAppKey(appKey);
                pigeonReturn.setAppName(appName);
                return pigeonReturn;
            }
        }

        @NonNull
        ArrayList<Object> toList() {
            // Order is userId, token, cliendId, appKey, appName at indexes 0 to 4, matching
            // fromList below.
            ArrayList<Object> toListResult = new ArrayList<Object>(5);
            toListResult.add(userId);
            toListResult.add(token);
            toListResult.add(cliendId);
            toListResult.add(appKey);
            toListResult.add(appName);
            return toListResult;
        }

        static @NonNull
        FeedbackUserInfo fromList(@NonNull ArrayList<Object> list) {
            FeedbackUserInfo pigeonResult = new FeedbackUserInfo();
            Object userId = list.get(0);
            pigeonResult.setUserId((String) userId);
            Object token = list.get(1);
            pigeonResult.setToken((String) token);
            Object cliendId = list.get(2);
            pigeonResult.setCliendId((String) cliendId);
            Object appKey = list.get(3);
            pigeonResult.setAppKey((String) appKey);
            Object appName = list.get(4);
            pigeonResult.setAppName((String) appName);
            return pigeonResult;
        }
    }

    /**
     * Adds the two data classes on top of the standard codec. The single INSTANCE is shared by
     * both channels.
     */
    private static class FeedbackApiCodec extends StandardMessageCodec {
        public static final FeedbackApiCodec INSTANCE = new FeedbackApiCodec();

        private FeedbackApiCodec() {
        }

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            switch (type) {
                case (byte) 128:
                    return FeedbackInfo.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 129:
                    return FeedbackUserInfo.fromList((ArrayList<Object>) readValue(buffer));
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            if (value instanceof FeedbackInfo) {
                stream.write(128);
                writeValue(stream, ((FeedbackInfo) value).toList());
            } else if (value instanceof FeedbackUserInfo) {
                stream.write(129);
                writeValue(stream, ((FeedbackUserInfo) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Handler of messages from Flutter.
     */
    public interface FeedbackApi {
        /**
         * The codec used by FeedbackApi.
         */
        static @NonNull
        MessageCodec<Object> getCodec() {
            // Both channels use this same codec instance, so the tags written in replies match
            // what the codec reads.
            return FeedbackApiCodec.INSTANCE;
        }

        /**
         * Sets up an instance of `FeedbackApi` to handle messages through the
         * `binaryMessenger`.
         */
        static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable FeedbackApi api) {
            {
                // The Flutter side must use exactly this channel name, and a compatible codec, for
                // its calls to reach the handler.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.flutter_feedback_module.FeedbackApi.getFeedbackInfo",
                                getCodec());
                // A non-null api installs a handler on this name, and null removes the handler
                // registered earlier.
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                // The incoming message is ignored because the call takes no
                                // arguments. Exactly one reply is sent per message. A one-element
                                // list means success and a three-element list means failure, so a
                                // thrown exception reaches Flutter as an error instead of leaving
                                // the call unanswered.
                                ArrayList<Object> wrapped = new ArrayList<Object>();
                                try {
                                    FeedbackInfo output = api.getFeedbackInfo();
                                    wrapped.add(0, output);
                                } catch (Throwable exception) {
                                    wrapped = wrapError(exception);
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.flutter_feedback_module.FeedbackApi.getUserInfo",
                                getCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                // Same reply scheme as above: [FeedbackUserInfo] on success, or
                                // the wrapError list if getUserInfo throws.
                                ArrayList<Object> wrapped = new ArrayList<Object>();
                                try {
                                    FeedbackUserInfo output = api.getUserInfo();
                                    wrapped.add(0, output);
                                } catch (Throwable exception) {
                                    wrapped = wrapError(exception);
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }

        /**
         * The result should be non-null. An exception thrown by an implementation is caught in
         * setup and sent to Flutter through wrapError.
         */
        @NonNull
        FeedbackInfo getFeedbackInfo();

        /**
         * Like getFeedbackInfo, any throwable from an implementation becomes an error reply rather
         * than propagating.
         */
        @NonNull
        FeedbackUserInfo getUserInfo();
    }
}
