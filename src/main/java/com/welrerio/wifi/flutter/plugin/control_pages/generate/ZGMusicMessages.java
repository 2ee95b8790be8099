/*
 * Defines the data classes and channel bindings for a music player shared between Flutter and
 * native code. Flutter calls native playback through the handlers that ZGLedWifiMusicApi.setup
 * registers, and native code pushes position, completion and visualizer events back through
 * ZGWifiFlutterMusicApi. Each data class flattens to an ordered list with toList and is rebuilt
 * with fromList. Its setters reject null, so every field must be set before build or fromList can
 * succeed. Two codecs add a type byte before those lists, and they give some of the same byte
 * values to different classes.
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZGMusicMessages {

    /**
     * Carries an explicit code and details, so wrapError can put them straight into an error reply
     * instead of deriving them from the exception's class and stack trace.
     */
    public static class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /**
     * Builds the three-element error reply sent back over a channel: code, message and details, in
     * that order, always three entries whichever branch runs.
     */
    protected static ArrayList<Object> wrapError(Throwable result) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        if (result instanceof FlutterError) {
            FlutterError error = (FlutterError) result;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            // For other throwables the entries are derived from the exception. For new
            // IllegalStateException("x") they are "java.lang.IllegalStateException: x", then
            // "IllegalStateException", then the cause (here null) followed by the full stack trace
            // text.
            errorList.add(result.toString());
            errorList.add(result.getClass().getSimpleName());
            errorList.add("Cause: " + result.getCause() + ", Stacktrace: " + Log.getStackTraceString(result));
        }
        return errorList;
    }

    /**
     * Argument for setDataSource, holding a single required url that is encoded with tag 128 by
     * the Flutter-to-native codec.
     */
    public static final class ZGMediaDataSource {
        private String url;

        /**
         * Package-private, so code outside this package creates instances through the Builder,
         * whose build runs the null check in setUrl.
         */
        ZGMediaDataSource() {
        }

        public static final class Builder {
            private String url;

            /**
             * The Builder accepts null, but build passes its field to the checked setter, so
             * building without a non-null url throws IllegalStateException.
             */
            public ZGMediaDataSource build() {
                ZGMediaDataSource pigeonReturn = new ZGMediaDataSource();
                pigeonReturn.setUrl(this.url);
                return pigeonReturn;
            }

            public Builder setUrl(String setterArg) {
                this.url = setterArg;
                return this;
            }
        }

        public String getUrl() {
            return this.url;
        }

        /**
         * The only guard on url: both build and fromList go through here, so no instance leaves
         * them with a null url.
         */
        public void setUrl(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"url\" is null.");
            }
            this.url = setterArg;
        }

        /**
         * The one-element list is the wire form, and fromList reads the url back from index 0.
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.url);
            return toListResult;
        }

        /**
         * The entry must be a String or null. A null entry reaches setUrl and throws
         * IllegalStateException, and any other type fails the cast.
         */
        static ZGMediaDataSource fromList(ArrayList<Object> list) {
            ZGMediaDataSource pigeonResult = new ZGMediaDataSource();
            pigeonResult.setUrl((String) list.get(0));
            return pigeonResult;
        }
    }

    /**
     * Playback position and total duration as Long values. Travels with tag 129 in both codecs, so
     * it is the one class both directions share.
     */
    public static final class ZGMusicPosition {
        private Long duration;
        private Long position;

        public static final class Builder {
            private Long duration;
            private Long position;

            /**
             * Both Builder setters must have been called with non-null values, otherwise the
             * checked setter called here throws IllegalStateException.
             */
            public ZGMusicPosition build() {
                ZGMusicPosition pigeonReturn = new ZGMusicPosition();
                pigeonReturn.setPosition(this.position);
                pigeonReturn.setDuration(this.duration);
                return pigeonReturn;
            }

            public Builder setDuration(Long setterArg) {
                this.duration = setterArg;
                return this;
            }

            public Builder setPosition(Long setterArg) {
                this.position = setterArg;
                return this;
            }
        }

        public Long getDuration() {
            return this.duration;
        }

        public Long getPosition() {
            return this.position;
        }

        public void setDuration(Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"duration\" is null.");
            }
            this.duration = setterArg;
        }

        public void setPosition(Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"position\" is null.");
            }
            this.position = setterArg;
        }

        /**
         * Position is written at index 0 and duration at index 1. fromList reads the same indexes,
         * so the two methods must change together.
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(2);
            toListResult.add(this.position);
            toListResult.add(this.duration);
            return toListResult;
        }

        static ZGMusicPosition fromList(ArrayList<Object> list) {
            ZGMusicPosition pigeonResult = new ZGMusicPosition();
            // The codec may decode small numbers as Integer
            Object positionValue = list.get(0);
            // A position of 5000 that arrives as Integer 5000 becomes Long 5000, and a Long is
            // unboxed as-is. A null entry is passed on and makes setPosition throw.
            pigeonResult.setPosition(positionValue == null ? null
                    : Long.valueOf(positionValue instanceof Integer ? ((Integer) positionValue).intValue() : ((Long) positionValue).longValue()));
            // Duration is widened the same way from index 1. Any type other than Integer or Long
            // fails the Long cast.
            Object durationValue = list.get(1);
            pigeonResult.setDuration(durationValue == null ? null
                    : Long.valueOf(durationValue instanceof Integer ? ((Integer) durationValue).intValue() : ((Long) durationValue).longValue()));
            return pigeonResult;
        }
    }

    /**
     * One visualizer reading that native code sends to Flutter with tag 130 in
     * ZGWifiFlutterMusicApiCodec.
     */
    public static final class ZGVisualizerValue {
        private Long value;

        public static final class Builder {
            private Long value;

            /**
             * Throws IllegalStateException if setValue was never called with a non-null value.
             */
            public ZGVisualizerValue build() {
                ZGVisualizerValue pigeonReturn = new ZGVisualizerValue();
                pigeonReturn.setValue(this.value);
                return pigeonReturn;
            }

            public Builder setValue(Long setterArg) {
                this.value = setterArg;
                return this;
            }
        }

        public Long getValue() {
            return this.value;
        }

        public void setValue(Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"value\" is null.");
            }
            this.value = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.value);
            return toListResult;
        }

        static ZGVisualizerValue fromList(ArrayList<Object> list) {
            ZGVisualizerValue pigeonResult = new ZGVisualizerValue();
            // The codec may decode small numbers as Integer
            Object valueObject = list.get(0);
            // Same widening as in ZGMusicPosition: Integer 42 becomes Long 42, and null reaches
            // setValue and throws.
            pigeonResult.setValue(valueObject == null ? null
                    : Long.valueOf(valueObject instanceof Integer ? ((Integer) valueObject).intValue() : ((Long) valueObject).longValue()));
            return pigeonResult;
        }
    }

    /**
     * Result that setDataSource hands back through its Result callback, encoded with tag 131 by
     * the Flutter-to-native codec.
     */
    public static final class ZGSetDataResult {
        private Boolean isSuccess;

        public static final class Builder {
            private Boolean isSuccess;

            /**
             * Throws IllegalStateException unless setIsSuccess received a non-null Boolean.
             */
            public ZGSetDataResult build() {
                ZGSetDataResult pigeonReturn = new ZGSetDataResult();
                pigeonReturn.setIsSuccess(this.isSuccess);
                return pigeonReturn;
            }

            public Builder setIsSuccess(Boolean setterArg) {
                this.isSuccess = setterArg;
                return this;
            }
        }

        public Boolean getIsSuccess() {
            return this.isSuccess;
        }

        public void setIsSuccess(Boolean setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"isSuccess\" is null.");
            }
            this.isSuccess = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.isSuccess);
            return toListResult;
        }

        static ZGSetDataResult fromList(ArrayList<Object> list) {
            ZGSetDataResult pigeonResult = new ZGSetDataResult();
            // The entry must be a Boolean. A null entry makes setIsSuccess throw.
            pigeonResult.setIsSuccess((Boolean) list.get(0));
            return pigeonResult;
        }
    }

    /**
     * Payload of onCompletion, holding a url, encoded with tag 128 by ZGWifiFlutterMusicApiCodec.
     * The Flutter-to-native codec uses that same tag for ZGMediaDataSource.
     */
    public static final class ZGCompletionData {
        private String url;

        public static final class Builder {
            private String url;

            /**
             * Throws IllegalStateException if no non-null url was set on the Builder.
             */
            public ZGCompletionData build() {
                ZGCompletionData pigeonReturn = new ZGCompletionData();
                pigeonReturn.setUrl(this.url);
                return pigeonReturn;
            }

            public Builder setUrl(String setterArg) {
                this.url = setterArg;
                return this;
            }
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"url\" is null.");
            }
            this.url = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.url);
            return toListResult;
        }

        static ZGCompletionData fromList(ArrayList<Object> list) {
            ZGCompletionData pigeonResult = new ZGCompletionData();
            // A null entry makes setUrl throw, and a non-String entry fails the cast.
            pigeonResult.setUrl((String) list.get(0));
            return pigeonResult;
        }
    }

    /**
     * Response for getMusics: a list of strings, encoded with tag 130 by the Flutter-to-native
     * codec.
     */
    public static final class ZGPlatformMusicsResponse {
        private List<String> musicsJson;

        public static final class Builder {
            private List<String> musicsJson;

            public ZGPlatformMusicsResponse build() {
                ZGPlatformMusicsResponse pigeonReturn = new ZGPlatformMusicsResponse();
                pigeonReturn.setMusicsJson(this.musicsJson);
                return pigeonReturn;
            }

            public Builder setMusicsJson(List<String> setterArg) {
                this.musicsJson = setterArg;
                return this;
            }
        }

        public List<String> getMusicsJson() {
            return this.musicsJson;
        }

        /**
         * The list reference is stored directly, so later changes the caller makes to that list
         * show up in this object and in what toList sends.
         */
        public void setMusicsJson(List<String> setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"musicsJson\" is null.");
            }
            this.musicsJson = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.musicsJson);
            return toListResult;
        }

        static ZGPlatformMusicsResponse fromList(ArrayList<Object> list) {
            ZGPlatformMusicsResponse pigeonResult = new ZGPlatformMusicsResponse();
            // The decoded list is used through a raw cast, so its elements are not checked to be
            // Strings here. A null entry throws in setMusicsJson.
            pigeonResult.setMusicsJson((List) list.get(0));
            return pigeonResult;
        }
    }

    /**
     * Codec for the ten channels that ZGLedWifiMusicApi.setup registers. It adds tags 128 to 131
     * for its four classes and leaves every other value to StandardMessageCodec.
     */
    private static class ZGLedWifiMusicApiCodec extends StandardMessageCodec {
        public static final ZGLedWifiMusicApiCodec INSTANCE = new ZGLedWifiMusicApiCodec();

        @Override // io.flutter.plugin.common.StandardMessageCodec
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            switch (type) {
                case Byte.MIN_VALUE:
                    return ZGMediaDataSource.fromList((ArrayList) readValue(buffer));
                case -127:
                    return ZGMusicPosition.fromList((ArrayList) readValue(buffer));
                case -126:
                    return ZGPlatformMusicsResponse.fromList((ArrayList) readValue(buffer));
                case -125:
                    return ZGSetDataResult.fromList((ArrayList) readValue(buffer));
                default:
                    // Unknown tags fall through to the standard types. ZGCompletionData and
                    // ZGVisualizerValue have no case here, so this codec cannot decode them.
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override // io.flutter.plugin.common.StandardMessageCodec
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof ZGMediaDataSource) {
                // ByteArrayOutputStream.write keeps only the low eight bits, so 128 goes out as
                // the single byte 0x80.
                stream.write(128);
                writeValue(stream, ((ZGMediaDataSource) value).toList());
            } else if (value instanceof ZGMusicPosition) {
                stream.write(129);
                writeValue(stream, ((ZGMusicPosition) value).toList());
            } else if (value instanceof ZGPlatformMusicsResponse) {
                stream.write(130);
                writeValue(stream, ((ZGPlatformMusicsResponse) value).toList());
            } else if (value instanceof ZGSetDataResult) {
                stream.write(131);
                writeValue(stream, ((ZGSetDataResult) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Completes an asynchronous native call. The channel reply is sent from inside success or
     * error, so a handler that never calls either leaves the Flutter caller without a reply.
     */
    public interface Result<T> {
        void error(Throwable error);

        void success(T result);
    }

    /**
     * Native implementation of the playback commands Flutter sends. The methods without a Result
     * parameter run synchronously: returning sends a success reply, and throwing is turned into an
     * error reply by the handlers in setup.
     */
    public interface ZGLedWifiMusicApi {
        ZGMusicPosition getCurrentPosition();

        void getMusics(Result<ZGPlatformMusicsResponse> result);

        void pause();

        void play();

        void registerOnCompletionListener();

        void registerPositionListener();

        void registerVisualizerListener();

        void release();

        void seekTo(ZGMusicPosition position);

        void setDataSource(ZGMediaDataSource source, Result<ZGSetDataResult> result);

        /**
         * Returns the shared codec instance that every channel in setup uses, so both ends agree
         * on the tag values.
         */
        static MessageCodec<Object> getCodec() {
            return ZGLedWifiMusicApiCodec.INSTANCE;
        }

        /**
         * Registers one handler per channel name on the messenger, ten in all. Passing a null api
         * clears all ten handlers. Calling it again with another api replaces them, because each
         * channel name keeps only its latest handler.
         */
        static void setup(BinaryMessenger binaryMessenger, ZGLedWifiMusicApi api) {
            // The channel name must match the name the Flutter caller uses exactly, or messages
            // for this call find no handler.
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.setDataSource", getCodec());
            if (api != null) {
                channel.setMessageHandler((message, reply) -> {
                    // Final because the anonymous Result below captures it. It becomes the
                    // one-element success reply.
                    final ArrayList<Object> wrapped = new ArrayList<>();
                    // The incoming message is a list whose element 0 is the ZGMediaDataSource
                    // decoded by tag 128. The reply waits until the implementation calls success
                    // or error.
                    api.setDataSource((ZGMediaDataSource) ((ArrayList) message).get(0), new Result<ZGSetDataResult>() {
                        @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.Result
                        public void success(ZGSetDataResult result) {
                            // Success reply: a list holding only the ZGSetDataResult, which the
                            // codec encodes with tag 131.
                            wrapped.add(0, result);
                            reply.reply(wrapped);
                        }

                        @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.Result
                        public void error(Throwable error) {
                            // Failure reply: the three-element list from wrapError, sent in place
                            // of the success list.
                            ArrayList<Object> wrappedError = ZGMusicMessages.wrapError(error);
                            reply.reply(wrappedError);
                        }
                    });
                });
            } else {
                channel.setMessageHandler(null);
            }
            // Void commands such as pause ignore the message contents and do their work inside the
            // try, so any Throwable from the implementation becomes an error reply instead of
            // escaping the handler.
            BasicMessageChannel<Object> channel2 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.pause", getCodec());
            if (api != null) {
                channel2.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        api.pause();
                        // A void call that succeeds replies with a one-element list holding null.
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel2.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel3 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.play", getCodec());
            if (api != null) {
                channel3.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        api.play();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel3.setMessageHandler(null);
            }
            // getCurrentPosition is synchronous: whatever it returns becomes element 0 of the
            // reply and is encoded with tag 129.
            BasicMessageChannel<Object> channel4 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.getCurrentPosition", getCodec());
            if (api != null) {
                channel4.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        ZGMusicPosition output = api.getCurrentPosition();
                        wrapped.add(0, output);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel4.setMessageHandler(null);
            }
            // seekTo takes its ZGMusicPosition argument from element 0 of the message, decoded
            // through tag 129.
            BasicMessageChannel<Object> channel5 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.seekTo", getCodec());
            if (api != null) {
                channel5.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    // The argument is read before the try, so only failures inside seekTo itself
                    // are turned into an error reply here.
                    ZGMusicPosition seekToArg = (ZGMusicPosition) ((ArrayList) message).get(0);
                    try {
                        api.seekTo(seekToArg);
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel5.setMessageHandler(null);
            }
            // The three register calls below follow the same void pattern. They take no arguments
            // and reply with a list holding null once the implementation returns.
            BasicMessageChannel<Object> channel6 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.registerPositionListener", getCodec());
            if (api != null) {
                channel6.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        api.registerPositionListener();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel6.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel7 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.registerVisualizerListener", getCodec());
            if (api != null) {
                channel7.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        api.registerVisualizerListener();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel7.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel8 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.registerOnCompletionListener", getCodec());
            if (api != null) {
                channel8.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        api.registerOnCompletionListener();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel8.setMessageHandler(null);
            }
            // getMusics takes no arguments and, like setDataSource, replies only when its Result
            // callback runs.
            BasicMessageChannel<Object> channel9 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.getMusics", getCodec());
            if (api != null) {
                channel9.setMessageHandler((message, reply) -> {
                    final ArrayList<Object> wrapped = new ArrayList<>();
                    api.getMusics(new Result<ZGPlatformMusicsResponse>() {
                        @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.Result
                        public void success(ZGPlatformMusicsResponse result) {
                            // The response list is encoded with tag 130 in this codec.
                            wrapped.add(0, result);
                            reply.reply(wrapped);
                        }

                        @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMusicMessages.Result
                        public void error(Throwable error) {
                            ArrayList<Object> wrappedError = ZGMusicMessages.wrapError(error);
                            reply.reply(wrappedError);
                        }
                    });
                });
            } else {
                channel9.setMessageHandler(null);
            }
            // release follows the void pattern: success is a list holding null, and a thrown error
            // becomes wrapError's list.
            BasicMessageChannel<Object> channel10 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMusicApi.release", getCodec());
            if (api != null) {
                channel10.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        api.release();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMusicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel10.setMessageHandler(null);
            }
        }
    }

    /**
     * Sends events from native code to Flutter over three channels. It holds only the messenger
     * and builds a new channel on every call, so the same instance can be reused for any number of
     * events.
     */
    public static class ZGWifiFlutterMusicApi {
        private final BinaryMessenger binaryMessenger;

        public interface Reply<T> {
            void reply(T value);
        }

        /**
         * The messenger given here carries every event that this instance sends.
         */
        public ZGWifiFlutterMusicApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Returns the codec for this direction, which gives tags 128 to 130 to ZGCompletionData,
         * ZGMusicPosition and ZGVisualizerValue.
         */
        static MessageCodec<Object> getCodec() {
            return ZGWifiFlutterMusicApiCodec.INSTANCE;
        }

        /**
         * Sends the position as the only element of the message list. The callback receives null
         * once a reply arrives, whatever the reply holds.
         */
        public void onMusicPositionUpdate(ZGMusicPosition positionArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(this.binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGWifiFlutterMusicApi.onMusicPositionUpdate", getCodec());
            // The one-element list is copied into an ArrayList before sending. A null argument is
            // sent as a list holding null.
            ArrayList<Object> channelArgs = new ArrayList<>(Collections.singletonList(positionArg));
            channel.send(channelArgs, channelReply -> {
                callback.reply(null);
            });
        }

        /**
         * Same pattern for completion. The argument is encoded with tag 128, which this codec maps
         * to ZGCompletionData.
         */
        public void onCompletion(ZGCompletionData positionArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(this.binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGWifiFlutterMusicApi.onCompletion", getCodec());
            ArrayList<Object> channelArgs = new ArrayList<>(Collections.singletonList(positionArg));
            channel.send(channelArgs, channelReply -> {
                callback.reply(null);
            });
        }

        /**
         * Same pattern for visualizer readings, encoded with tag 130. The callback receives only
         * null, never the reading or the reply.
         */
        public void onVisualizerChange(ZGVisualizerValue posArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(this.binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGWifiFlutterMusicApi.onVisualizerChange", getCodec());
            ArrayList<Object> channelArgs = new ArrayList<>(Collections.singletonList(posArg));
            channel.send(channelArgs, channelReply -> {
                callback.reply(null);
            });
        }

        /**
         * Codec for the native-to-Flutter channels. Tags 128 and 130 here mean ZGCompletionData
         * and ZGVisualizerValue, while the Flutter-to-native codec uses them for ZGMediaDataSource
         * and ZGPlatformMusicsResponse. Each side must therefore decode with the codec of the
         * channel that encoded the message.
         */
        private static class ZGWifiFlutterMusicApiCodec extends StandardMessageCodec {
            public static final ZGWifiFlutterMusicApiCodec INSTANCE = new ZGWifiFlutterMusicApiCodec();

            @Override // io.flutter.plugin.common.StandardMessageCodec
            protected Object readValueOfType(byte type, ByteBuffer buffer) {
                switch (type) {
                    // As in the other codec, tag 128 reads back as -128, 129 as -127 and 130 as
                    // -126.
                    case Byte.MIN_VALUE:
                        return ZGCompletionData.fromList((ArrayList) readValue(buffer));
                    case -127:
                        return ZGMusicPosition.fromList((ArrayList) readValue(buffer));
                    case -126:
                        return ZGVisualizerValue.fromList((ArrayList) readValue(buffer));
                    default:
                        // ZGMediaDataSource, ZGSetDataResult and ZGPlatformMusicsResponse have no
                        // case here, so this codec does not decode them as those classes.
                        return super.readValueOfType(type, buffer);
                }
            }

            @Override // io.flutter.plugin.common.StandardMessageCodec
            protected void writeValue(ByteArrayOutputStream stream, Object value) {
                if (value instanceof ZGCompletionData) {
                    stream.write(128);
                    writeValue(stream, ((ZGCompletionData) value).toList());
                } else if (value instanceof ZGMusicPosition) {
                    stream.write(129);
                    writeValue(stream, ((ZGMusicPosition) value).toList());
                } else if (value instanceof ZGVisualizerValue) {
                    stream.write(130);
                    writeValue(stream, ((ZGVisualizerValue) value).toList());
                } else {
                    super.writeValue(stream, value);
                }
            }
        }
    }
}
