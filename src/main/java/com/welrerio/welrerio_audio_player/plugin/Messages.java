/*
 * Defines the data passed between Dart and the Android audio player and wires it to message
 * channels. Each data class converts to and from a string-keyed map. LedWifiMusicApi.setup
 * installs one handler per host method: it decodes the incoming message, calls the api, and
 * replies with a result or error map. WifiFlutterMusicApi sends events the other way. Enums cross
 * as their ordinal, and whole numbers are read back through Number, so an Integer or a Long is
 * accepted. Synchronous handlers reply before returning; asynchronous ones reply only when the api
 * calls the Result it was given.
 */
package com.welrerio.welrerio_audio_player.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel classes of the welrerio_audio_player plug-in.
 * Each message is a string-keyed map for StandardMessageCodec; each host reply is a map holding
 * either "result" or "error" (code, message, details).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Messages {

    // Builds the error map Dart receives. code is the exception's simple class name, such as
    // IllegalStateException. message is its toString, which is the full class name plus its
    // message. details is always null.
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
        void success(T result);

        /**
         * The throwable goes through wrapError, so only its class name and toString reach Dart,
         * not its stack trace or cause.
         */
        void error(Throwable error);
    }

    // Sent by ordinal, so this order is part of the wire format: play is 0 and complete is 3, and
    // reordering or inserting a constant changes what the other side decodes.
    public enum AudioState {
        play,
        pause,
        release,
        complete
    }

    // Also sent by ordinal: start is 0 and stop is 1.
    public enum LifeState {
        start,
        stop
    }

    /**
     * url is a path, a URL or a content URI.
     */
    public static class MediaDataSource {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String setterArg) {
            this.url = setterArg;
        }

        /**
         * Boxed, so an absent key leaves it null rather than false; callers must handle null.
         */
        private Boolean enableFft;

        public Boolean getEnableFft() {
            return enableFft;
        }

        public void setEnableFft(Boolean setterArg) {
            this.enableFft = setterArg;
        }

        /**
         * Keys must match the names the Dart side uses. Null fields are sent as explicit nulls
         * rather than left out of the map.
         */
        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("url", url);
            toMapResult.put("enableFft", enableFft);
            return toMapResult;
        }

        /**
         * A missing key becomes null. A value of the wrong type throws ClassCastException, which
         * the setDataSource handler turns into an error reply.
         */
        static MediaDataSource fromMap(Map<String, Object> map) {
            MediaDataSource fromMapResult = new MediaDataSource();
            fromMapResult.url = (String) map.get("url");
            fromMapResult.enableFft = (Boolean) map.get("enableFft");
            return fromMapResult;
        }
    }

    public static class MusicFFT {
        private Boolean enableFft;

        public Boolean getEnableFft() {
            return enableFft;
        }

        public void setEnableFft(Boolean setterArg) {
            this.enableFft = setterArg;
        }

        /**
         * Boxed Long, null when Dart sent no count.
         */
        private Long fftCount;

        public Long getFftCount() {
            return fftCount;
        }

        public void setFftCount(Long setterArg) {
            this.fftCount = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("enableFft", enableFft);
            toMapResult.put("fftCount", fftCount);
            return toMapResult;
        }

        static MusicFFT fromMap(Map<String, Object> map) {
            MusicFFT fromMapResult = new MusicFFT();
            fromMapResult.enableFft = (Boolean) map.get("enableFft");
            // StandardMessageCodec decodes a Dart int as Integer when it fits in 32 bits and as
            // Long otherwise. Reading through Number and widening accepts both; for example,
            // Integer 64 becomes 64L.
            fromMapResult.fftCount = (map.get("fftCount") == null) ? null : ((Number) map.get("fftCount")).longValue();
            return fromMapResult;
        }
    }

    /**
     * In milliseconds.
     */
    public static class MusicPosition {
        private Long position;

        public Long getPosition() {
            return position;
        }

        public void setPosition(Long setterArg) {
            this.position = setterArg;
        }

        /**
         * Either field may be null independently; toMap then sends the key with a null value.
         */
        private Long duration;

        public Long getDuration() {
            return duration;
        }

        public void setDuration(Long setterArg) {
            this.duration = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("position", position);
            toMapResult.put("duration", duration);
            return toMapResult;
        }

        static MusicPosition fromMap(Map<String, Object> map) {
            MusicPosition fromMapResult = new MusicPosition();
            // Each field is null-checked separately, so a map with only position gives a
            // MusicPosition whose duration is null.
            fromMapResult.position = (map.get("position") == null) ? null : ((Number) map.get("position")).longValue();
            fromMapResult.duration = (map.get("duration") == null) ? null : ((Number) map.get("duration")).longValue();
            return fromMapResult;
        }
    }

    public static class SetDataResult {
        /**
         * Boxed Boolean, so besides true and false it can be null when the key is absent.
         */
        private Boolean isSuccess;

        public Boolean getIsSuccess() {
            return isSuccess;
        }

        public void setIsSuccess(Boolean setterArg) {
            this.isSuccess = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isSuccess", isSuccess);
            return toMapResult;
        }

        /**
         * Cast directly, with no Number step, because the codec decodes booleans as Boolean.
         */
        static SetDataResult fromMap(Map<String, Object> map) {
            SetDataResult fromMapResult = new SetDataResult();
            fromMapResult.isSuccess = (Boolean) map.get("isSuccess");
            return fromMapResult;
        }
    }

    /**
     * The level, 0..100.
     */
    public static class VisualizerValue {
        private Long value;

        public Long getValue() {
            return value;
        }

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("value", value);
            return toMapResult;
        }

        static VisualizerValue fromMap(Map<String, Object> map) {
            VisualizerValue fromMapResult = new VisualizerValue();
            // Read through Number like the other whole numbers, so Integer 57 becomes 57L; this
            // code does not enforce the 0..100 range.
            fromMapResult.value = (map.get("value") == null) ? null : ((Number) map.get("value")).longValue();
            return fromMapResult;
        }
    }

    public static class MusicIosFFTData {
        /**
         * Sent to Dart as a plain list; toMap puts the same list object into the map.
         */
        private List<Double> fft;

        public List<Double> getFft() {
            return fft;
        }

        public void setFft(List<Double> setterArg) {
            this.fft = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("fft", fft);
            return toMapResult;
        }

        static MusicIosFFTData fromMap(Map<String, Object> map) {
            MusicIosFFTData fromMapResult = new MusicIosFFTData();
            // The cast is unchecked: element types are not verified here, so a non-Double element
            // fails only later, when it is read as a Double.
            fromMapResult.fft = (List<Double>) map.get("fft");
            return fromMapResult;
        }
    }

    public static class MusicFluxData {
        private Long light;

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        /**
         * Boxed Double; absent means null.
         */
        private Double threshold;

        public Double getThreshold() {
            return threshold;
        }

        public void setThreshold(Double setterArg) {
            this.threshold = setterArg;
        }

        private List<Double> fft;

        public List<Double> getFft() {
            return fft;
        }

        public void setFft(List<Double> setterArg) {
            this.fft = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            toMapResult.put("threshold", threshold);
            toMapResult.put("fft", fft);
            return toMapResult;
        }

        static MusicFluxData fromMap(Map<String, Object> map) {
            MusicFluxData fromMapResult = new MusicFluxData();
            fromMapResult.light = (map.get("light") == null) ? null : ((Number) map.get("light")).longValue();
            // threshold goes through Number, so an integral value from Dart still becomes a
            // Double; for example, Integer 1 gives 1.0.
            fromMapResult.threshold = (map.get("threshold") == null) ? null : ((Number) map.get("threshold")).doubleValue();
            fromMapResult.fft = (List<Double>) map.get("fft");
            return fromMapResult;
        }
    }

    public static class AudioPlayerStateMessage {
        /**
         * Encoded by toMap as its ordinal, not its name.
         */
        private AudioState audioState;

        public AudioState getAudioState() {
            return audioState;
        }

        public void setAudioState(AudioState setterArg) {
            this.audioState = setterArg;
        }

        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String setterArg) {
            this.url = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            // A null state is sent as null; otherwise the ordinal is sent, so pause goes out as 1.
            toMapResult.put("audioState", audioState == null ? null : audioState.ordinal());
            toMapResult.put("url", url);
            return toMapResult;
        }

        static AudioPlayerStateMessage fromMap(Map<String, Object> map) {
            AudioPlayerStateMessage fromMapResult = new AudioPlayerStateMessage();
            // The number is an index into values(): 3 decodes to complete, and anything outside
            // 0..3 throws ArrayIndexOutOfBoundsException.
            fromMapResult.audioState = (map.get("audioState") == null) ? null : AudioState.values()[((Number) map.get("audioState")).intValue()];
            fromMapResult.url = (String) map.get("url");
            return fromMapResult;
        }
    }

    public static class AudioAppLifeStateMessage {
        private LifeState lifeState;

        public LifeState getLifeState() {
            return lifeState;
        }

        public void setLifeState(LifeState setterArg) {
            this.lifeState = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("lifeState", lifeState == null ? null : lifeState.ordinal());
            return toMapResult;
        }

        static AudioAppLifeStateMessage fromMap(Map<String, Object> map) {
            AudioAppLifeStateMessage fromMapResult = new AudioAppLifeStateMessage();
            // Same ordinal decoding as AudioState: 0 is start, 1 is stop, and any other index
            // throws.
            fromMapResult.lifeState = (map.get("lifeState") == null) ? null : LifeState.values()[((Number) map.get("lifeState")).intValue()];
            return fromMapResult;
        }
    }

    public static class AndroidCPFilePath {
        /**
         * The only field, used both for the path Dart sends and for the path returned to it.
         */
        private String filePath;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String setterArg) {
            this.filePath = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("filePath", filePath);
            return toMapResult;
        }

        static AndroidCPFilePath fromMap(Map<String, Object> map) {
            AndroidCPFilePath fromMapResult = new AndroidCPFilePath();
            fromMapResult.filePath = (String) map.get("filePath");
            return fromMapResult;
        }
    }

    /**
     * The local songs, each as a JSON string.
     */
    public static class PlatformMusicsResponse {
        /**
         * Passed to the codec unchanged, so every element must be a type StandardMessageCodec can
         * encode.
         */
        private List<Object> musicsJson;

        public List<Object> getMusicsJson() {
            return musicsJson;
        }

        public void setMusicsJson(List<Object> setterArg) {
            this.musicsJson = setterArg;
        }

        HashMap<String, Object> toMap() {
            HashMap<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("musicsJson", musicsJson);
            return toMapResult;
        }

        static PlatformMusicsResponse fromMap(Map<String, Object> map) {
            PlatformMusicsResponse fromMapResult = new PlatformMusicsResponse();
            // The list is taken as is, without copying or checking its elements.
            fromMapResult.musicsJson = (List<Object>) map.get("musicsJson");
            return fromMapResult;
        }
    }

    /**
     * Calls from Dart to play music and watch it.
     */
    public interface LedWifiMusicApi {
        /**
         * Called synchronously from the channel handler; anything it throws becomes an error reply
         * instead of escaping.
         */
        void seekTo(MusicPosition musicPosition);

        /**
         * Asynchronous: the handler returns at once, and Dart's answer waits until result.success
         * or result.error is called.
         */
        void getMusics(Result<PlatformMusicsResponse> result);

        /**
         * Also asynchronous; the reply carries the AndroidCPFilePath passed to result.success, or
         * null if success gets null.
         */
        void getAndroidCPFilePath(AndroidCPFilePath androidCPFilePath, Result<AndroidCPFilePath> result);

        void convertIOSM4AToMP3(AndroidCPFilePath androidCPFilePath, Result<AndroidCPFilePath> result);

        /**
         * play, pause and release take no arguments, and their handlers ignore the incoming
         * message.
         */
        void play();

        void pause();

        void release();

        /**
         * These three registration calls return nothing; the reply on their channel only confirms
         * that the call returned.
         */
        void registerPositionListener();

        void registerStateChangedListener();

        void registerVisualizerListener();

        /**
         * The only method that returns its value directly; the handler sends it through toMap, and
         * a null return is sent as a null result.
         */
        MusicPosition getCurrentPosition();

        /**
         * Asynchronous like getMusics; the request map has already been decoded into a
         * MediaDataSource.
         */
        void setDataSource(MediaDataSource mediaDataSource, Result<SetDataResult> result);

        /**
         * Gets the number Dart sent, narrowed to int by the handler.
         */
        void setPositionInterval(int value);

        /**
         * Receives the decoded MusicFFT; either field may be null.
         */
        void setFft(MusicFFT musicFFT);

        /**
         * Binds each method to its channel "dev.flutter.pigeon.LedWifiMusicApi.<method>"; a null api clears them all.
         */
        static void setup(BinaryMessenger binaryMessenger, LedWifiMusicApi api) {
            {
                // Each block creates its own channel object, but handlers are keyed by channel
                // name on the messenger. That is why a later setup with a null api clears a
                // handler installed here by another channel object.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.seekTo", new StandardMessageCodec());
                if (api != null) {
                    // The lambda runs on each call from Dart; message is the decoded map, and
                    // reply is how the answer reaches the waiting Dart call.
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // A message that is not a map throws ClassCastException inside the
                            // try, so it becomes an error reply rather than an uncaught failure.
                            MusicPosition input = MusicPosition.fromMap((Map<String, Object>) message);
                            api.seekTo(input);
                            // A void call still puts a "result" key, with a null value, because
                            // the presence of "result" rather than "error" is what marks success.
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // Reply comes after the try so that exactly one answer is sent on both the
                        // success path and the exception path.
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getMusics", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // Here reply is sent from inside the Result callbacks rather than
                            // after the try, because getMusics may complete later. Whichever
                            // callback runs fills the same wrapped map and sends it.
                            api.getMusics(new Result<PlatformMusicsResponse>() {
                                @Override
                                public void success(PlatformMusicsResponse result) {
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
                            // Only exceptions thrown while getMusics itself runs land here;
                            // failures reported later must come through result.error.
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getAndroidCPFilePath", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The request and the reply use the same AndroidCPFilePath map shape.
                            AndroidCPFilePath input = AndroidCPFilePath.fromMap((Map<String, Object>) message);
                            api.getAndroidCPFilePath(input, new Result<AndroidCPFilePath>() {
                                @Override
                                public void success(AndroidCPFilePath result) {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.convertIOSM4AToMP3", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            AndroidCPFilePath input = AndroidCPFilePath.fromMap((Map<String, Object>) message);
                            // Same decoding and reply flow as getAndroidCPFilePath; only the
                            // channel name and the api method differ.
                            api.convertIOSM4AToMP3(input, new Result<AndroidCPFilePath>() {
                                @Override
                                public void success(AndroidCPFilePath result) {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.play", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message is never read, so whatever Dart sends with play is
                            // ignored.
                            api.play();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.pause", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            api.pause();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.release", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // release is only forwarded to the api; the channels stay bound until
                            // setup is called again with a null api.
                            api.release();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerPositionListener", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The reply carries no listener data; it only reports whether the
                            // registration call threw.
                            api.registerPositionListener();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerStateChangedListener", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // Same shape as registerPositionListener: a null result, or an error
                            // if the api throws.
                            api.registerStateChangedListener();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerVisualizerListener", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // Same shape again; visualizer data is not returned on this channel.
                            api.registerVisualizerListener();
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getCurrentPosition", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The only handler that returns data synchronously; the MusicPosition
                            // is turned into a map before replying, and null stays null.
                            MusicPosition output = api.getCurrentPosition();
                            wrapped.put("result", output == null ? null : output.toMap());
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.setDataSource", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // A missing url or enableFft arrives as a null field, not as an error;
                            // the api decides how to handle it.
                            MediaDataSource input = MediaDataSource.fromMap((Map<String, Object>) message);
                            api.setDataSource(input, new Result<SetDataResult>() {
                                @Override
                                public void success(SetDataResult result) {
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.setPositionInterval", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // The message is a bare number, not a map: Dart 500 arrives as Integer
                            // 500. A non-number throws ClassCastException and a null message
                            // throws NullPointerException; both become error replies.
                            int input = ((Number) message).intValue();
                            api.setPositionInterval(input);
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
                        new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.setFft", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<>();
                        try {
                            // Decoded like the other map messages; a map missing fftCount gives a
                            // null count.
                            MusicFFT input = MusicFFT.fromMap((Map<String, Object>) message);
                            api.setFft(input);
                            wrapped.put("result", null);
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    // Clearing is per channel name, so every method's handler is removed when api
                    // is null.
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * Player state, position and levels, sent to Dart.
     */
    public static class WifiFlutterMusicApi {
        /**
         * Every send builds a new channel on this messenger; no channel objects are kept between
         * calls.
         */
        private final BinaryMessenger binaryMessenger;

        public WifiFlutterMusicApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Called when Dart has answered a send.
         */
        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * messageArg and callback must not be null: toMap is called on the first at once, and the
         * second is called when Dart answers.
         */
        public void onVisualizerChange(VisualizerValue messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerChange", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Sends the FFT list unchanged inside a map under "fft".
         */
        public void onIosVisualizerFftChange(MusicIosFFTData messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onIosVisualizerFftChange", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * light, threshold and fft go in one map; null fields are sent as nulls.
         */
        public void onVisualizerFluxDataChange(MusicFluxData messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerFluxDataChange", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Sends position and duration in milliseconds, the same map shape Dart uses for seekTo.
         */
        public void onMusicPositionUpdate(MusicPosition messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onMusicPositionUpdate", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * The state goes out as its ordinal, so complete is sent as 3 together with the url.
         */
        public void onPlayerStateChanged(AudioPlayerStateMessage messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onPlayerStateChanged", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * lifeState goes out as its ordinal: 0 for start, 1 for stop.
         */
        public void onAppLifeChanged(AudioAppLifeStateMessage messageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onAppLifeChanged", new StandardMessageCodec());
            // Whatever Dart answers is dropped; the callback always gets null.
            channel.send(messageArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
