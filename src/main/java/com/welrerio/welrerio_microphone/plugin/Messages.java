/*
 * Defines the message types and channel wiring for a Pigeon-style bridge between the plugin and
 * Dart over StandardMessageCodec. Each data class converts to and from a String-keyed map.
 * LedWifiMicApi.setup registers one BasicMessageChannel per incoming Dart method; each handler
 * decodes the map argument, calls the handler object and replies with a map holding either
 * "result" or "error". WifiFlutterMicApi works the other way: it sends a data class's map on a
 * named channel and then calls a Reply callback with null. The channel names and map keys form the
 * contract with the Dart side.
 */
package com.welrerio.welrerio_microphone.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages {
    /**
     * Builds the error payload: "message" is the exception's toString, "code" is its simple class
     * name (such as NullPointerException), and "details" is null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Carries the app lifecycle state that the plugin reports while recording.
     */
    public static class AppLifeStateMessage {
        private LifeState lifeState;

        public LifeState getLifeState() {
            return lifeState;
        }

        public void setLifeState(LifeState setterArg) {
            this.lifeState = setterArg;
        }


        /**
         * Sends the enum's index, not its name; a null lifeState throws NullPointerException here.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("lifeState", lifeState.index);
            return toMapResult;
        }
        static AppLifeStateMessage fromMap(Map<String, Object> map) {
            AppLifeStateMessage fromMapResult = new AppLifeStateMessage();
            Object lifeState = map.get("lifeState");
            // Looks up the constant by position in values(), which works because each index equals
            // the constant's ordinal. The value must decode as an Integer, and any index other
            // than 0 or 1 throws ArrayIndexOutOfBoundsException.
            fromMapResult.lifeState = LifeState.values()[((Integer)lifeState).intValue()];
            return fromMapResult;
        }
    }

    /**
     * The index values follow declaration order, which fromMap relies on.
     */
    public enum LifeState {
        start(0),
        stop(1);

        /**
         * The wire value for the constant, read by the message classes in this outer class.
         */
        private int index;

        private LifeState(int index) {
            this.index = index;
        }
    }

    /**
     * Carries the recording state sent to Dart when recording starts or stops.
     */
    public static class PlayerStateMessage {
        private PlayerState micState;

        public PlayerState getMicState() {
            return micState;
        }

        public void setMicState(PlayerState setterArg) {
            this.micState = setterArg;
        }


        /**
         * Uses the same scheme as AppLifeStateMessage: the state travels as its index.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("micState", micState.index);
            return toMapResult;
        }
        static PlayerStateMessage fromMap(Map<String, Object> map) {
            PlayerStateMessage fromMapResult = new PlayerStateMessage();
            Object micState = map.get("micState");
            // Requires an Integer 0 or 1, as in AppLifeStateMessage.fromMap.
            fromMapResult.micState = PlayerState.values()[((Integer)micState).intValue()];
            return fromMapResult;
        }
    }

    /**
     * As with LifeState, the indexes equal the ordinals.
     */
    public enum PlayerState {
        start(0),
        stop(1);

        private int index;

        private PlayerState(int index) {
            this.index = index;
        }
    }

    /**
     * Per-frame payload with a light level and one byte per audio sample; the plugin also sends it
     * with no samples and light 0 on stop.
     */
    public static class MicData {
        private Long light;

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        private byte[] fft;

        public byte[] getFft() {
            return fft;
        }

        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }


        /**
         * Null fields are put into the map as null values.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            toMapResult.put("fft", fft);
            return toMapResult;
        }
        static MicData fromMap(Map<String, Object> map) {
            MicData fromMapResult = new MicData();
            Object light = map.get("light");
            // The codec can decode a number as Integer. The mixed conditional unboxes both
            // branches to long, so an Integer 42 is stored as Long 42 instead of failing a cast.
            fromMapResult.light = (light == null) ? null : ((light instanceof Integer) ? (Integer)light : (Long)light);
            // StandardMessageCodec carries a byte[] as a Uint8List on the Dart side.
            fromMapResult.fft = (byte[])map.get("fft");
            return fromMapResult;
        }
    }

    /**
     * Same light level as MicData, but carries the manager's fft list as received; the plugin
     * sends it when raw fft output is enabled.
     */
    public static class MicIOSData {
        private Long light;

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        private List<Object> fft;

        public List<Object> getFft() {
            return fft;
        }

        public void setFft(List<Object> setterArg) {
            this.fft = setterArg;
        }


        /**
         * The fft list is put into the map as is, so its elements must be types the codec can
         * encode.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            toMapResult.put("fft", fft);
            return toMapResult;
        }
        static MicIOSData fromMap(Map<String, Object> map) {
            MicIOSData fromMapResult = new MicIOSData();
            Object light = map.get("light");
            fromMapResult.light = (light == null) ? null : ((light instanceof Integer) ? (Integer)light : (Long)light);
            // Unchecked cast; the element types of the list are not checked here.
            fromMapResult.fft = (List<Object>)map.get("fft");
            return fromMapResult;
        }
    }

    /**
     * Volume-based payload: a 0..100 light level, the threshold passed by the manager, and the fft
     * list.
     */
    public static class MicFluxData {
        private Long light;

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        private Double threshold;

        public Double getThreshold() {
            return threshold;
        }

        public void setThreshold(Double setterArg) {
            this.threshold = setterArg;
        }

        private List<Object> fft;

        public List<Object> getFft() {
            return fft;
        }

        public void setFft(List<Object> setterArg) {
            this.fft = setterArg;
        }


        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            toMapResult.put("threshold", threshold);
            toMapResult.put("fft", fft);
            return toMapResult;
        }
        static MicFluxData fromMap(Map<String, Object> map) {
            MicFluxData fromMapResult = new MicFluxData();
            Object light = map.get("light");
            fromMapResult.light = (light == null) ? null : ((light instanceof Integer) ? (Integer)light : (Long)light);
            // The threshold must decode as a Double or be null; any other type throws
            // ClassCastException.
            fromMapResult.threshold = (Double)map.get("threshold");
            fromMapResult.fft = (List<Object>)map.get("fft");
            return fromMapResult;
        }
    }

    /**
     * Dart's fft request: whether to send the raw fft list, and a count passed to the manager's
     * setFFTCount.
     */
    public static class MicFFT {
        private Boolean enableFft;

        public Boolean getEnableFft() {
            return enableFft;
        }

        public void setEnableFft(Boolean setterArg) {
            this.enableFft = setterArg;
        }

        private Long fftCount;

        public Long getFftCount() {
            return fftCount;
        }

        public void setFftCount(Long setterArg) {
            this.fftCount = setterArg;
        }


        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("enableFft", enableFft);
            toMapResult.put("fftCount", fftCount);
            return toMapResult;
        }
        static MicFFT fromMap(Map<String, Object> map) {
            MicFFT fromMapResult = new MicFFT();
            // Any non-Boolean value throws ClassCastException, which the channel handler reports
            // as an error.
            fromMapResult.enableFft = (Boolean)map.get("enableFft");
            Object fftCount = map.get("fftCount");
            // Uses the same Integer-or-Long widening as MicData.fromMap.
            fromMapResult.fftCount = (fftCount == null) ? null : ((fftCount instanceof Integer) ? (Integer)fftCount : (Long)fftCount);
            return fromMapResult;
        }
    }

    /**
     * A single number that the plugin parses into an int and divides by 100 for the manager.
     */
    public static class SensitivityRate {
        private Long value;

        public Long getValue() {
            return value;
        }

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }


        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("value", value);
            return toMapResult;
        }
        static SensitivityRate fromMap(Map<String, Object> map) {
            SensitivityRate fromMapResult = new SensitivityRate();
            Object value = map.get("value");
            // A missing key leaves value null, which the plugin's parse turns into a
            // NullPointerException.
            fromMapResult.value = (value == null) ? null : ((value instanceof Integer) ? (Integer)value : (Long)value);
            return fromMapResult;
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
    public interface LedWifiMicApi {
        /**
         * Each method is reached through the channel "dev.flutter.pigeon.LedWifiMicApi." followed
         * by its name, registered in setup.
         */
        void start();

        void startForOriginFft();

        void setFtt(MicFFT ftt);

        void stop();

        void setSensitivityRate(SensitivityRate sensitivityRate);

        /** Sets up an instance of `LedWifiMicApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, LedWifiMicApi api) {
            {
                // Each block binds one channel name to one method. The five blocks repeat the same
                // pattern and differ only in name and argument decoding.
                BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.start", new StandardMessageCodec());
                // A null api clears the handler, so messages on this channel go unhandled.
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            api.start();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // One reply is sent for each message, on success or failure.
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.startForOriginFft", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            api.startForOriginFft();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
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
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.setFtt", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            @SuppressWarnings("ConstantConditions")
                            MicFFT input = MicFFT.fromMap((Map<String, Object>)message);
                            api.setFtt(input);
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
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
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.stop", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            // The handler takes no argument, so the message content is ignored.
                            api.stop();
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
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
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.setSensitivityRate", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        Map<String, Object> wrapped = new HashMap<>();
                        try {
                            @SuppressWarnings("ConstantConditions")
                            SensitivityRate input = SensitivityRate.fromMap((Map<String, Object>)message);
                            api.setSensitivityRate(input);
                            wrapped.put("result", null);
                        }
                        catch (Error | RuntimeException exception) {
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

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class WifiFlutterMicApi {
        /**
         * The messenger shared by every outgoing channel this class creates.
         */
        private final BinaryMessenger binaryMessenger;
        public WifiFlutterMicApi(BinaryMessenger argBinaryMessenger){
            this.binaryMessenger = argBinaryMessenger;
        }

        /** Sends a message to the Dart component of this plugin. Responses are asynchronous. */
        public void onMicDataUpdate(MicData dataArg, Reply<Void> callback) {
            // Creates a new channel object for each call; only the name ties it to the Dart
            // listener.
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onMicDataUpdate", new StandardMessageCodec());
            channel.send(
                dataArg.toMap(),
                channelReply -> {
                    // The content of Dart's reply is discarded, and callback is passed null.
                    callback.reply(null);
                });
        }

        /** Sends a message to the Dart component of this plugin. Responses are asynchronous. */
        public void onMicFluxDataUpdate(MicFluxData dataArg, Reply<Void> callback) {
            // Carries MicFluxData on its own channel; the reply is handled the same way as in
            // onMicDataUpdate.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onMicFluxDataUpdate", new StandardMessageCodec());
            channel.send(
                    dataArg.toMap(),
                    channelReply -> {
                        callback.reply(null);
                    });
        }

        /** Sends a message to the Dart component of this plugin. Responses are asynchronous. */
        public void onMicFftDataUpdate(MicIOSData dataArg, Reply<Void> callback) {
            // Carries MicIOSData, the raw fft variant of the frame data, with the same reply
            // handling.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onMicFftDataUpdate", new StandardMessageCodec());
            channel.send(
                    dataArg.toMap(),
                    channelReply -> {
                        callback.reply(null);
                    });
        }

        /** Sends a message to the Dart component of this plugin. Responses are asynchronous. */
        public void onMicStateChanged(PlayerStateMessage dataArg, Reply<Void> callback) {
            // Sends the start or stop recording state as its index.
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onMicStateChanged", new StandardMessageCodec());
            channel.send(
                dataArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }

        /** Sends a message to the Dart component of this plugin. Responses are asynchronous. */
        public void onAppLifeChanged(AppLifeStateMessage dataArg, Reply<Void> callback) {
            // Sends lifecycle changes, which the plugin forwards only while recording.
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.WifiFlutterMicApi.onAppLifeChanged", new StandardMessageCodec());
            channel.send(
                dataArg.toMap(),
                channelReply -> {
                    callback.reply(null);
                });
        }
        /** Callback invoked when the Dart side has answered a message. */
        public interface Reply<T> {
            /**
             * For the Void callbacks in this class, data is always null.
             */
            void reply(T data);
        }

    }
}
