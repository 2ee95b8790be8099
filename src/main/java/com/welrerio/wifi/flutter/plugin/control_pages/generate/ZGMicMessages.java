/*
 * Defines the Flutter channels for the control page's microphone. Dart calls start, stop and
 * setSensitivityRate on the host through ZGLedWifiMicApi, and the host pushes sound frames back
 * through ZGWifiFlutterMicApi. Each side uses its own StandardMessageCodec subclass that adds one
 * custom type under tag 128: ZGSensitivityRate inbound and ZGMicData outbound. A successful host
 * reply is the one-element list [null], and a failed one is the three-element list from wrapError.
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

/**
 * Channel classes of the control page's microphone, in the form of ZGMusicMessages: arguments
 * and replies are lists, and the two message types travel under codec tag 128.
 */
public class ZGMicMessages {

    /**
     * Lets host code fail with a chosen code and details. wrapError sends these fields unchanged
     * instead of deriving them from the exception.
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
     * The three-element error reply: code, message, details.
     */
    protected static ArrayList<Object> wrapError(Throwable result) {
        // A FlutterError contributes its own code, message and details. Any other Throwable
        // contributes its toString, its simple class name and a text with its cause and stack
        // trace, in that order.
        ArrayList<Object> errorList = new ArrayList<>(3);
        if (result instanceof FlutterError) {
            FlutterError error = (FlutterError) result;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(result.toString());
            errorList.add(result.getClass().getSimpleName());
            // String concatenation prints an absent cause as "null". The full stack trace is
            // appended, so this entry can be long.
            errorList.add("Cause: " + result.getCause() + ", Stacktrace: " + Log.getStackTraceString(result));
        }
        return errorList;
    }

    /**
     * One frame for Dart: the light level 0..100 and the waveform, one byte per sample.
     */
    public static final class ZGMicData {
        /**
         * light is kept as Long because the codec may decode it as Integer or Long. fft travels as
         * raw bytes.
         */
        private Long light;
        private byte[] fft;

        public Long getLight() {
            return this.light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        public byte[] getFft() {
            return this.fft;
        }

        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }

        /**
         * Order matters: index 0 is light and index 1 is fft, and fromList reads the same
         * positions.
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(2);
            toListResult.add(this.light);
            toListResult.add(this.fft);
            return toListResult;
        }

        static ZGMicData fromList(ArrayList<Object> list) {
            ZGMicData pigeonResult = new ZGMicData();
            Object light = list.get(0);
            pigeonResult.setLight(light == null ? null : ((Number) light).longValue());
            // The standard codec decodes a Dart Uint8List as byte[], so this cast holds for data
            // written by the matching codec.
            pigeonResult.setFft((byte[]) list.get(1));
            return pigeonResult;
        }
    }

    public static final class ZGSensitivityRate {
        private Long value;

        public Long getValue() {
            return this.value;
        }

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.value);
            return toListResult;
        }

        static ZGSensitivityRate fromList(ArrayList<Object> list) {
            ZGSensitivityRate pigeonResult = new ZGSensitivityRate();
            Object value = list.get(0);
            // Reads the value through Number because small Dart ints decode as Integer; for
            // example, 30 becomes 30L.
            pigeonResult.setValue(value == null ? null : ((Number) value).longValue());
            return pigeonResult;
        }
    }

    /**
     * Only the ZGLedWifiMicApi channels use this codec, so ZGSensitivityRate is the one custom
     * type they can carry.
     */
    private static class ZGLedWifiMicApiCodec extends StandardMessageCodec {
        public static final ZGLedWifiMicApiCodec INSTANCE = new ZGLedWifiMicApiCodec();

        @Override // io.flutter.plugin.common.StandardMessageCodec
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            switch (type) {
                // The tag is written as the unsigned value 128 but read back as a signed byte,
                // which is -128, or Byte.MIN_VALUE. So both branches refer to the same byte, 0x80.
                case Byte.MIN_VALUE:
                    // The payload after the tag is an ordinary list, read with the standard
                    // readValue.
                    return ZGSensitivityRate.fromList((ArrayList) readValue(buffer));
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override // io.flutter.plugin.common.StandardMessageCodec
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof ZGSensitivityRate) {
                // Writes the tag first and then the list form. The recursive writeValue sees an
                // ArrayList and falls through to the standard encoding.
                stream.write(128);
                writeValue(stream, ((ZGSensitivityRate) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Calls from Dart that start and stop the microphone and set its sensitivity.
     */
    public interface ZGLedWifiMicApi {
        void setSensitivityRate(ZGSensitivityRate rate);

        void start();

        void stop();

        static MessageCodec<Object> getCodec() {
            return ZGLedWifiMicApiCodec.INSTANCE;
        }

        /**
         * Binds or unbinds the three host channels; a null api clears them. On success the reply
         * is [null], on failure the list from wrapError.
         */
        static void setup(BinaryMessenger binaryMessenger, ZGLedWifiMicApi api) {
            // The three channels are either all bound or all cleared, depending on whether api is
            // null.
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMicApi.setSensitivityRate", getCodec());
            if (api != null) {
                channel.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        // Dart sends the arguments as a list, so index 0 holds the rate, already
                        // decoded by the codec through tag 128. A missing or wrongly typed
                        // argument throws here and becomes an error reply.
                        ArrayList<Object> args = (ArrayList<Object>) message;
                        api.setSensitivityRate((ZGSensitivityRate) args.get(0));
                        // Calling add(0, null) on the empty list builds [null], the success shape
                        // Dart expects.
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        // This catches Throwable, not only Exception, so Errors from the
                        // implementation also become replies. The list built so far is replaced by
                        // the error list.
                        wrapped = ZGMicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel2 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMicApi.start", getCodec());
            if (api != null) {
                channel2.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        // The message is ignored, and start runs to completion before the reply is
                        // sent.
                        api.start();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel2.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel3 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGLedWifiMicApi.stop", getCodec());
            if (api != null) {
                channel3.setMessageHandler((message, reply) -> {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    try {
                        // The message is ignored here too, and stop runs to completion before the
                        // reply is sent.
                        api.stop();
                        wrapped.add(0, null);
                    } catch (Throwable exception) {
                        wrapped = ZGMicMessages.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel3.setMessageHandler(null);
            }
        }
    }

    /**
     * Sends microphone frames to Dart, each wrapped in a one-element list.
     */
    public static class ZGWifiFlutterMicApi {
        private final BinaryMessenger binaryMessenger;

        public interface Reply<T> {
            void reply(T value);
        }

        public ZGWifiFlutterMicApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Returns the codec that knows ZGMicData, so frames can be sent under tag 128.
         */
        static MessageCodec<Object> getCodec() {
            return ZGWifiFlutterMicApiCodec.INSTANCE;
        }

        public void onMicDataUpdate(ZGMicData dataArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(this.binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.ZGWifiFlutterMicApi.onMicDataUpdate", getCodec());
            // The single argument is wrapped in a list because arguments travel positionally. The
            // codec writes dataArg under tag 128 as [light, fft].
            ArrayList<Object> channelArgs = new ArrayList<>(Collections.singletonList(dataArg));
            // Dart's answer is dropped; the callback always gets null.
            channel.send(channelArgs, channelReply -> {
                callback.reply(null);
            });
        }

        /**
         * Mirrors ZGLedWifiMicApiCodec for the outbound type. Here tag 128 means ZGMicData, so
         * each channel must use the codec of its own class.
         */
        private static class ZGWifiFlutterMicApiCodec extends StandardMessageCodec {
            public static final ZGWifiFlutterMicApiCodec INSTANCE = new ZGWifiFlutterMicApiCodec();

            @Override // io.flutter.plugin.common.StandardMessageCodec
            protected Object readValueOfType(byte type, ByteBuffer buffer) {
                switch (type) {
                    case Byte.MIN_VALUE:
                        return ZGMicData.fromList((ArrayList) readValue(buffer));
                    default:
                        return super.readValueOfType(type, buffer);
                }
            }

            @Override // io.flutter.plugin.common.StandardMessageCodec
            protected void writeValue(ByteArrayOutputStream stream, Object value) {
                if (value instanceof ZGMicData) {
                    stream.write(128);
                    writeValue(stream, ((ZGMicData) value).toList());
                } else {
                    super.writeValue(stream, value);
                }
            }
        }
    }
}
