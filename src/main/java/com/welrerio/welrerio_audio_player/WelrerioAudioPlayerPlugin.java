/*
 * Bridges a Flutter app to Android MediaPlayer over generated message channels. Flutter drives
 * playback through the host methods, and the plugin answers through WifiFlutterMusicApi callbacks
 * carrying position, state, level and spectrum data. setDataSource must run before play, pause,
 * seekTo or getCurrentPosition, because those use the player without a null check. The register
 * methods only set flags that later calls read. Levels and spectra come either from a Visualizer
 * on the player's audio session or, when isHarmonyOS matches, from an AudioRecorder whose buffers
 * arrive in sendAudioStream; both paths share realtimeAnalyzer and spectralFlux.
 */
package com.welrerio.welrerio_audio_player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.welrerio_audio_player.plugin.Messages;
import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import audio.OnsetDetector;
import audio.SpectrumAnalyzer;
import dsp.ArrayUtils;
import dsp.PreferenceStore;
import dsp.SignalUtils;
import dsp.VolumeCalculator;
import mic.AudioRecorder;
import mic.AudioStreamListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * WelrerioAudioPlayerPlugin
 */
public class WelrerioAudioPlayerPlugin implements
        FlutterPlugin,
        Messages.LedWifiMusicApi,
        ActivityAware,
        DefaultLifecycleObserver,
        AudioStreamListener {
    private static final String TAG = "WelrerioAudioPlayerPlugin";

    /**
     * Created on the first setDataSource and reused, via reset, for later sources; release sets it
     * back to null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Decides whether spectrum work runs; set by setDataSource and setFft, and in the Visualizer
     * path it also decides whether FFT capture is requested.
     */
    private boolean enableFft = false;
    /**
     * Band count given to each SpectrumAnalyzer; existing analyzers get it through setFft, new
     * ones read it when they are built.
     */
    private int fftSize = 20;
    /**
     * Rate in Hz used for the microphone config and the microphone-side analyzers.
     */
    private int samplingRate = 44100;
    private Activity activity;
    private Messages.WifiFlutterMusicApi mFlutterMusicApi;
    private AudioRecorder microphoneManager;

    /**
     * Shared by the Visualizer and microphone paths. The microphone path builds it only when null;
     * the Visualizer path also rebuilds it when its capture rate or length changes; setDataSource
     * only resets it.
     */
    private SpectrumAnalyzer realtimeAnalyzer;
    /**
     * Shared the same way, but both paths build it only when null and never rebuild it.
     */
    private OnsetDetector spectralFlux;

    /**
     * Set by the matching register methods and never cleared in this class; they gate position
     * reporting, visualizer setup and state messages.
     */
    private boolean isRegisterPosition = false;
    private boolean isRegisterVisualizer = false;
    private boolean isRegisterStateChanged = false;
    private Visualizer mVisualizer;
    private Messages.MediaDataSource mDataSource;
    /**
     * Non-null only while the position timer runs; stopPositionTimer cancels and clears it.
     */
    private Timer playheadTimer;
    /**
     * Engine binding, used for its application context when opening content URIs, copying files
     * and querying music.
     */
    private FlutterPluginBinding activityBinding;
    /**
     * Period in milliseconds of the position timer, and the step added to playhead on each tick.
     */
    private int interval = 100;
    private int lastValue = -1;

    /**
     * Returns true only when Build.MODEL contains the listed model string; an exception while
     * reading it gives false, which sends play down the Visualizer path.
     */
    private boolean isHarmonyOS() {
        try {
            String model = Build.MODEL;
            if (model.contains("BRE-AL80")) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Turns one microphone buffer into a 0 to 100 level and, when enableFft is on, into a spectrum
     * and an onset strength. It returns early until sendAudioStream has built the analyzer and the
     * engine is attached.
     */
    private void notifyData(byte[] data) {
        if (realtimeAnalyzer == null || mFlutterMusicApi == null) {
            return;
        }

        // The level is scaled by 3 and capped at 1. A calculate result of 0.2 gives 0.6 and a
        // light of 60; anything above one third gives 100.
        double rms = VolumeCalculator.calculate(data) * 3;
        if (rms > 1.0) {
            rms = 1;
        }

        long light = Math.round(rms * 100);
        Log.i(TAG, "mic light: " + light);
        // The level message goes through PreferenceStore.post with a 100 argument rather than
        // straight to the channel.
        PreferenceStore.instance().post(100, () -> mFlutterMusicApi.onVisualizerChange(createVisualizerValue(
                (int) light), (res) -> {
        }));
        if (enableFft) {
            // The analyzer works on the raw samples, while the onset detector gets the decibel
            // spectrum of the same input; both results share one fftList.
            double[] input = SignalUtils.toDoubles(data);
            double[] fft = realtimeAnalyzer.analyzeSamples(input);
            double[] dbs = ArrayUtils.toDecibels(SignalUtils.spectrum(input));
            double fluxData = spectralFlux.onsetStrength(dbs);

            List<Double> fftList = Arrays.stream(fft).boxed().collect(Collectors.toList());
            Messages.MusicIosFFTData res = new Messages.MusicIosFFTData();
            res.setFft(fftList);
            Messages.MusicFluxData fluxdata = new Messages.MusicFluxData();
            fluxdata.setLight(light);
            fluxdata.setThreshold(fluxData);
            fluxdata.setFft(fftList);
            // The channel calls are made on the UI thread; the TimerTask serves only as a Runnable
            // here.
            activity.runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    mFlutterMusicApi.onIosVisualizerFftChange(res, (res) -> {
                    });
                    mFlutterMusicApi.onVisualizerFluxDataChange(fluxdata, (res) -> {
                    });
                }
            });

        }
    }

    /**
     * Unlike stopMicrophone, this calls release on the recorder. Both drop the reference, so the
     * next startMicrophone builds a new recorder.
     */
    private void releaseMicrophone() {
        if (microphoneManager != null) {
            Log.i(TAG, "releaseMicrophone: ");
            microphoneManager.release();
            microphoneManager = null;
        }
    }

    /**
     * The capture listener is detached before the Visualizer is released, and the reference is
     * cleared so that setVisualizer starts from nothing.
     */
    private synchronized void releaseVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the plugin; message code 4 drives the polling position loop.
     */
    private @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    if (mMediaPlayer != null) {
                        // Each message reports the player's position and duration, then schedules
                        // the next one 500 ms later. The loop runs until the player is null or
                        // pause, completion or release removes the messages.
                        mFlutterMusicApi.onMusicPositionUpdate(
                                createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()),
                                (res) -> {
                                });
                        sendEmptyMessageDelayed(4, 500);
                    }
                    break;
            }
        }
    };

    /**
     * Pending code 4 messages are removed first, so a single loop runs instead of a second one
     * being stacked on top.
     */
    private void sendPositionImmediate() {
        mHandler.removeMessages(4);
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Reported position in seconds. 0 means not yet seeded; setDataSource clears it and seekTo
     * rewrites it.
     */
    private double playhead;

    /**
     * Ticks every interval ms on a Timer thread but does its work on the main looper, advancing
     * playhead locally instead of reading the player each time. It stops itself once the player is
     * null or its position reaches the duration.
     */
    private void sendPositionTimer() {
        int duration = interval;
        playheadTimer = new Timer();
        playheadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null
                                && mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()) {
                            // Nothing is reported while the player still reads 0, so the playhead
                            // is not seeded before playback has moved.
                            if (mMediaPlayer.getCurrentPosition() == 0) {
                                return;
                            }
                            if (playhead == 0) {
                                // Seeds from the player, rounded to a tenth of a second: 1234 ms
                                // gives 12.34, which rounds to 12, so 1.2 s.
                                playhead = Math.round(mMediaPlayer.getCurrentPosition() / 100.0f) * 0.1;
                            }
                            // Adds interval in seconds: with interval 100, each tick adds about
                            // 0.1 s, and Flutter receives playhead times 1000, in milliseconds.
                            playhead += interval * 0.00100000000001;
                            mFlutterMusicApi.onMusicPositionUpdate(
                                    createPositionResponse((long) (playhead * 1000), mMediaPlayer.getDuration()),
                                    (res) -> {
                                    });
                        } else {
                            stopPositionTimer();
                        }
                    }
                });
            }
        }, 0, duration);
    }

    /**
     * Works when no timer exists; the field is cleared either way.
     */
    private void stopPositionTimer() {
        if (playheadTimer != null) {
            playheadTimer.cancel();
        }
        playheadTimer = null;
    }

    /**
     * Sends only after registerStateChangedListener. params carries the url on completion and is
     * empty for play, pause and release.
     */
    private void sendStateChange(Messages.AudioState audioState, String params) {
        if (isRegisterStateChanged) {
            Messages.AudioPlayerStateMessage res = new Messages.AudioPlayerStateMessage();
            res.setAudioState(audioState);
            res.setUrl(params);
            mFlutterMusicApi.onPlayerStateChanged(res, (res1) -> {
            });
        }
    }

    private static Messages.SetDataResult createSetDataResult(boolean isSuccess) {
        Messages.SetDataResult result = new Messages.SetDataResult();
        result.setIsSuccess(isSuccess);
        return result;
    }

    private static Messages.VisualizerValue createVisualizerValue(int value) {
        Messages.VisualizerValue result = new Messages.VisualizerValue();
        result.setValue((long) value);
        return result;
    }

    /**
     * The first argument becomes the position and total becomes the duration, both in
     * milliseconds.
     */
    private static Messages.MusicPosition createPositionResponse(long duration, long total) {
        Messages.MusicPosition result = new Messages.MusicPosition();
        result.setPosition(duration);
        result.setDuration((total));
        return result;
    }

    /**
     * App lifecycle changes reach Flutter only while the player exists and is playing.
     */
    private void sendServiceChanged(Messages.LifeState lifecycleState) {
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            return;
        }

        Messages.AudioAppLifeStateMessage res = new Messages.AudioAppLifeStateMessage();
        res.setLifeState(lifecycleState);
        mFlutterMusicApi.onAppLifeChanged(res, (res1) -> {
        });
    }

    /**
     * Stores the binding for context access, creates the Flutter-bound callback API and registers
     * this object as the host handler on the same messenger.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Log.d("TAG", "audio player onAttachedToEngine");
        activityBinding = flutterPluginBinding;
        mFlutterMusicApi = new Messages.WifiFlutterMusicApi(
                flutterPluginBinding.getBinaryMessenger()
        );
        Messages.LedWifiMusicApi.setup(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Unregisters the host handler before releasing all playback resources.
        Messages.LedWifiMusicApi.setup(binding.getBinaryMessenger(), null);
        release();
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Observing the activity lifecycle routes onStart and onStop to sendServiceChanged.
        activity = binding.getActivity();
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
        }
    }


    @Override
    public void release() {
        // Tears down in order: microphone, pending position messages, timer, visualizer, then
        // player. The release state is sent last, and only if state changes were registered.
        releaseMicrophone();

        mHandler.removeCallbacksAndMessages(null);

        stopPositionTimer();

        releaseVisualizer();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        sendStateChange(Messages.AudioState.release, "");
    }

    @Override
    public void setDataSource(@NonNull Messages.MediaDataSource arg, @NonNull Messages.Result<Messages.SetDataResult> result) {
        // Per-source state is cleared first, so the next play reseeds the playhead and the
        // analyzers start fresh.
        enableFft = arg.getEnableFft();
        playhead = 0;
        lastValue = -1;
        if (isRegisterPosition) {
            stopPositionTimer();
        }

        if (realtimeAnalyzer != null) {
            realtimeAnalyzer.reset();
        }

        if (spectralFlux != null) {
            spectralFlux.reset();
        }

        if (mMediaPlayer == null) {
            // The completion listener is attached only here, on first creation.
            // registerStateChangedListener must therefore come before the first setDataSource for
            // completion to be reported.
            mMediaPlayer = new MediaPlayer();
            if (isRegisterStateChanged) {
                mMediaPlayer.setOnCompletionListener((player) -> {
                    if (isRegisterPosition) {
                        stopPositionTimer();
                        mHandler.removeMessages(4);
                        // On completion, the timer and handler loop stop and a position of 0 is
                        // sent; then the complete state carries the url of the finished source.
                        mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(0, mMediaPlayer.getDuration()),
                                (res1) -> {
                                });
                    }
                    sendStateChange(Messages.AudioState.complete, mDataSource.getUrl());
                });
            }
        } else {
            // A reused player is reset to idle so it can take a new source; when visualizers are
            // registered, its old visualizer is released first.
            if (isRegisterVisualizer) {
                releaseVisualizer();
            }
            mMediaPlayer.reset();
        }

        try {
            Uri uri = Uri.parse(arg.getUrl());
            // content URIs are opened through the ContentResolver as a read-only descriptor;
            // anything else goes to MediaPlayer as a path or URL string.
            if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                ParcelFileDescriptor filePath = activityBinding.getApplicationContext().getContentResolver().
                        openFileDescriptor(Uri.parse(arg.getUrl()), "r");
                mMediaPlayer.setDataSource(filePath.getFileDescriptor());
            } else {
                mMediaPlayer.setDataSource(arg.getUrl());
            }
            // prepare blocks until the source is ready, so the result is sent only after success
            // or failure, and mDataSource changes only on success.
            mMediaPlayer.prepare();

            mDataSource = arg;

            result.success(createSetDataResult(true));
        } catch (Exception e) {
            // Any exception is reported to Flutter as isSuccess false, not as a channel error.
            e.printStackTrace();
            result.success(createSetDataResult(false));
        }
    }

    /**
     * Requires setDataSource first, since the player is used directly.
     */
    @Override
    public void play() {
        sendStateChange(Messages.AudioState.play, "");
        // A new Visualizer is built on the player's audio session at each play and enabled before
        // playback starts, unless the device check chooses the microphone instead.
        if (isRegisterVisualizer) {
            if (isHarmonyOS()) {
                startMicrophone();
            } else {
                setVisualizer(mMediaPlayer.getAudioSessionId(), enableFft);
                mVisualizer.setEnabled(true);
            }

        }
        // The timer is restarted rather than added to, so repeated play calls keep a single timer.
        if (isRegisterPosition) {
            stopPositionTimer();
            sendPositionTimer();
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void seekTo(@NonNull Messages.MusicPosition arg) {
        // The position arrives as a Long and is parsed through its string into an int of
        // milliseconds.
        mMediaPlayer.seekTo(Integer.parseInt(arg.getPosition().toString()));
        if (isRegisterPosition) {
            // Resyncs the local playhead to the nearest 0.05 s: 1234 ms gives 24.68, which rounds
            // to 25, so 1.25 s.
            playhead = Math.round(mMediaPlayer.getCurrentPosition() / 50.0f) * 0.05;
        }

    }

    /**
     * Turning FFT off only clears the flag; the band count changes only when FFT is being enabled.
     */
    @Override
    public void setFft(@NonNull Messages.MusicFFT arg) {
        enableFft = arg.getEnableFft();
        if (arg.getEnableFft()) {
            fftSize = arg.getFftCount().intValue();
            // Negative counts become 0; no upper bound is applied here.
            if (fftSize < 0) {
                fftSize = 0;
            }
            if (realtimeAnalyzer != null) {
                realtimeAnalyzer.setBandCount(fftSize);
            }
        }
    }

    @Override
    public void pause() {
        // Both capture sources are stopped on pause, and a later play builds them again.
        if (isRegisterVisualizer) {
            releaseVisualizer();
            stopMicrophone();
        }
        sendStateChange(Messages.AudioState.pause, "");
        // The timer and handler loop stop only when the player was actually playing.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (isRegisterPosition) {
                stopPositionTimer();
                mHandler.removeMessages(4);
            }
        }
    }

    @Override
    public void registerVisualizerListener() {
        isRegisterVisualizer = true;
    }

    @Override
    public void registerPositionListener() {
        isRegisterPosition = true;
    }

    @Override
    public void registerStateChangedListener() {
        isRegisterStateChanged = true;
    }

    /**
     * Replaces any previous Visualizer with one on the given session at the largest capture size.
     * Waveform capture is always requested at the maximum capture rate; FFT capture only when
     * isEnableFft is true.
     */
    private void setVisualizer(int audioSessionId, boolean isEnableFft) {
        releaseVisualizer();
        mVisualizer = new Visualizer(audioSessionId);
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            // Cached rate and length, compared on each FFT capture to decide whether the analyzer
            // must be rebuilt.
            int samplingRate = 44100;
            int dataLength = 2048;
            long startTimeMillis = System.currentTimeMillis();

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // The RMS calculation runs inside PreferenceStore.post with a 100 argument.
                PreferenceStore.instance().post(100, () -> {
                    // The level is the RMS over the whole capture.
                    // 计算 RMS（均方根值）
                    double sum = 0;
                    for (int amplitude : bytes) {
                        // 确保amplitude不会是负数
                        if (amplitude < 0) {
                            // Java bytes are signed, so the unsigned 8-bit sample is restored by
                            // adding 256 before centering on 128. A byte of -128 becomes 128 and
                            // then 0; a byte of 0 becomes -128.
                            amplitude += 256;
                        }
                        amplitude -= 128; // 转换为有符号波形
                        sum += amplitude * amplitude;
                    }
                    double rms = Math.sqrt(sum / bytes.length);
                    // Dividing by 128, the largest centered amplitude, gives the percentage: an
                    // RMS of 64 reports 50.
                    int percentage = (int) (rms / 128.0 * 100);
                    mFlutterMusicApi.onVisualizerChange(createVisualizerValue(percentage), (res) -> {
                    });
                });
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                // 将数据转换为浮点数，并计算FFT
                int dataLength = fft.length / 2 + 1;
                // With 1024 bytes, dataLength is 513. The first slot takes fft[1], and the loop
                // adds 511 magnitudes from the real and imaginary pairs starting at index 2, so
                // the last slot stays 0.
                double[] input = new double[dataLength]; // 只取前半部分
                int index = 0;
                input[index] = (byte) Math.abs(fft[1]);
                index++;
                for (int i = 2; i + 1 < fft.length; i += 2) {
                    double magnitude = Math.hypot(fft[i], fft[i + 1]);
                    input[index] = magnitude;
                    index++;
                }

                // The Visualizer reports rates in milliHertz, hence the division by 1000. The
                // analyzer is rebuilt when the rate or length changes, or when none exists.
                if (this.samplingRate != samplingRate
                        || this.dataLength != dataLength
                        || realtimeAnalyzer == null) {
                    realtimeAnalyzer = new SpectrumAnalyzer(samplingRate / 1000f,
                            fft.length);

                    realtimeAnalyzer.setBandCount(fftSize);
                    realtimeAnalyzer.setFrequencyRange(100, 18000);
                    realtimeAnalyzer.setGain(0.03);
                    this.samplingRate = samplingRate;
                    this.dataLength = dataLength;
                }

                // The detector is kept once built, so its rate and size stay those of its first
                // capture.
                if (spectralFlux == null) {
                    spectralFlux = new OnsetDetector(samplingRate / 1000f, fft.length);
                    spectralFlux.setGain(250);
                    spectralFlux.setFrequencyRange(100, 18000);
                }
                // Not gated by enableFft here; FFT callbacks only arrive when setVisualizer
                // requested FFT capture.
                double[] frequencies = realtimeAnalyzer.analyze(input);
                double[] dbs = ArrayUtils.toDecibels(SignalUtils.spectrum(input));
                double fluxData = spectralFlux.onsetStrength(dbs);

                List<Double> fftList = Arrays.stream(frequencies).boxed().collect(Collectors.toList());
                Messages.MusicIosFFTData res = new Messages.MusicIosFFTData();
                res.setFft(fftList);
                mFlutterMusicApi.onIosVisualizerFftChange(res, (res1) -> {
                });
                Messages.MusicFluxData fluxdata = new Messages.MusicFluxData();
                // In this path the light value is computed from the FFT bytes, not from the
                // waveform.
                fluxdata.setLight(Math.round(VolumeCalculator.calculate(fft) * 100));
                fluxdata.setThreshold(fluxData);
                fluxdata.setFft(fftList);
                mFlutterMusicApi.onVisualizerFluxDataChange(fluxdata, (res2) -> {
                });
            }
        }, Visualizer.getMaxCaptureRate(), true, isEnableFft);
    }

    /**
     * Builds the recorder once, with this plugin as its stream listener, so buffers arrive in
     * sendAudioStream. stopMicrophone drops it, so the next play builds a fresh one.
     */
    private void startMicrophone() {
        Log.i(TAG, "startMicrophone: ");
        if (microphoneManager == null) {
            Map<String, Object> config = new HashMap<String, Object>();
            config.put("samplingRate", samplingRate);
            config.put("audioChannel", 16);
            config.put("audioSource", 1);
            microphoneManager = new AudioRecorder(activity, this, config);
        }
        microphoneManager.start();
    }

    private void stopMicrophone() {
        if (microphoneManager != null) {
            Log.i(TAG, "stopMicrophone: ");
            microphoneManager.stop();
            microphoneManager = null;
        }
    }

    @Override
    public void onStart(
            @NonNull LifecycleOwner owner
    ) {
        sendServiceChanged(Messages.LifeState.start);
    }

    @Override
    public void onStop(
            @NonNull LifecycleOwner owner
    ) {
        sendServiceChanged(Messages.LifeState.stop);
    }

    /**
     * The new period applies at the next sendPositionTimer, but each tick's increment reads the
     * field directly.
     */
    @Override
    public void setPositionInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Reads the player directly, so setDataSource must already have created it.
     */
    @NonNull
    @Override
    public Messages.MusicPosition getCurrentPosition() {
        return createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
    }

    @Override
    public void convertIOSM4AToMP3(@NonNull Messages.AndroidCPFilePath arg, @NonNull Messages.Result<Messages.AndroidCPFilePath> result) {

    }

    /**
     * Gives Flutter a readable path: content URIs are copied to a cache file named by the current
     * time in milliseconds; other values come back unchanged.
     */
    @Override
    public void getAndroidCPFilePath(
            @NonNull Messages.AndroidCPFilePath arg,
            @NonNull Messages.Result<Messages.AndroidCPFilePath> result
    ) {
        String url = arg.getFilePath();
        Messages.AndroidCPFilePath res = new Messages.AndroidCPFilePath();
        Uri uri = Uri.parse(url);
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try {
                // The copy runs on a new thread, and the result is delivered on the UI thread,
                // with an empty path when the copy fails.
                new Thread(() -> {
                    String filePath = activityBinding.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis();
                    try {
                        @NonNull InputStream fileInputStream = activityBinding.getApplicationContext().getContentResolver().openInputStream(uri);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            System.out.println("Android O or higher");
                            Files.copy(fileInputStream, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            System.out.println("Android N or lower");
                            // Before API 26, the stream is cast to FileInputStream for channel
                            // transfer; any other stream type lands in the catch and yields an
                            // empty path.
                            FileChannel inputChannel = ((FileInputStream) fileInputStream).getChannel();
                            FileChannel outputChannel = new FileOutputStream(filePath).getChannel();
                            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                        }

                        activity.runOnUiThread(() -> {
                            res.setFilePath(filePath);
                            result.success(res);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.runOnUiThread(() -> {
                            res.setFilePath("");
                            result.success(res);
                        });
                    }

                }).start();
            } catch (Exception e) {
                res.setFilePath("");
                result.success(res);
            }
        } else {
            res.setFilePath(url);
            result.success(res);
        }
    }

    @Override
    public void sendAudioStream(byte[] data) {
        // Called by the recorder for each buffer. The analyzers are built lazily at the microphone
        // rate and buffer size, with a gain of 200 instead of the Visualizer path's 0.03.
        if (realtimeAnalyzer == null) {
            realtimeAnalyzer = new SpectrumAnalyzer(samplingRate,
                    microphoneManager.getBufferSize());
            realtimeAnalyzer.setBandCount(fftSize);
            realtimeAnalyzer.setGain(200);
            realtimeAnalyzer.setFrequencyRange(100, 18000);
        }
        if (spectralFlux == null) {
            spectralFlux = new OnsetDetector(samplingRate, microphoneManager.getBufferSize());
            spectralFlux.setGain(250);
            spectralFlux.setFrequencyRange(100, 18000);
        }

        if (mFlutterMusicApi != null) {
            notifyData(data);
        }
    }

    /**
     * Songs with a zero time are skipped; each remaining song is sent as a JSON string with
     * singer, url, name and duration.
     */
    @Override
    public void getMusics(@NonNull Messages.Result<Messages.PlatformMusicsResponse> result) {
        ArrayList<Music> musicData = MusicDataManager.getMusicData(activityBinding.getApplicationContext());
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < musicData.size(); i++) {
            Music music = musicData.get(i);
            if (music.getTime() == 0) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("singer", music.getSinger());
            json.addProperty("url", music.getUrl());
            json.addProperty("name", music.getName());
            json.addProperty("duration", music.getTime());
            list.add(json.toString());
        }
        Messages.PlatformMusicsResponse res = new Messages.PlatformMusicsResponse();
        res.setMusicsJson(list);
        result.success(res);
    }


}
