/*
 * Turns microphone frames from AudioRecorder into a 0 to 100 light level plus a byte waveform and
 * posts both to Flutter on the main thread. start and stop switch recording and the connection's
 * music mode. While recording, a stop of the lifecycle owner starts FlutterMicService and a start
 * stops it. The level is scaled against a running minimum and maximum, which setSensitivityRate
 * resets.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.wifi.Record.AudioRecorder;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicMessages.ZGLedWifiMicApi;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicMessages.ZGMicData;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicMessages.ZGSensitivityRate;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicMessages.ZGWifiFlutterMicApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import app.util.MathUtil;

public class FlutterMicPlugin implements ZGLedWifiMicApi, FlutterPlugin, DefaultLifecycleObserver, AudioRecorder.AudioFrameListener {


    /**
     * Defaults to 0, which gives the strongest attenuation of 90 until Flutter sets a rate.
     */
    int sensitivityRate;
    private ZGWifiFlutterMicApi flutterMicApi;
    AudioRecorder microphoneInput;
    FlutterPluginBinding mBinding;
    Handler handler = new Handler(Looper.getMainLooper());
    static final float Default_MaxLevel = 1.2f;
    static final float Default_MinLevel = -0.3f;
    private static final String TAG = "FlutterMicPlugin";
    /**
     * The minimum starts at the ceiling and the maximum at the floor, so the first frame sets both
     * bounds.
     */
    float _minLevel = Default_MaxLevel;
    float _maxLevel = Default_MinLevel;

    public FlutterMicPlugin() {
        microphoneInput = new AudioRecorder(this);
    }


    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mBinding = binding;
        flutterMicApi = new ZGWifiFlutterMicApi(mBinding.getBinaryMessenger());
        ZGLedWifiMicApi.setup(mBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Queued frame posts are dropped before the recorder is released and music mode is turned
        // off.
        handler.removeCallbacksAndMessages(null);
        microphoneInput.release();
        ConnectionManager manager = ConnectionManager.getCurrent();
        if (manager != null) {
            manager.changeMusicMode(false);
        }
        mBinding.getApplicationContext().stopService(new Intent(mBinding.getApplicationContext(), FlutterMicService.class));
    }


    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (microphoneInput.isRecording()) {
            // The service is stopped only while recording, which mirrors the condition under which
            // onStop started it.
            mBinding.getApplicationContext().stopService(new Intent(mBinding.getApplicationContext(), FlutterMicService.class));
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (microphoneInput.isRecording()) {
            mBinding.getApplicationContext().startService(new Intent(mBinding.getApplicationContext(), FlutterMicService.class));
        }
    }

    void printlnShortArray(short[] audioBuffer) {
        StringBuilder sb = new StringBuilder();

        for (short b : audioBuffer) {
            sb.append("" + b);
            sb.append(" ");
        }
        Log.e(TAG, "printlnShortArray: " + sb.toString());
    }

    @Override
    public void processAudioFrame(short[] audioFrame) {
        double sum = 0;
        int n = audioFrame.length;
        byte[] fft = new byte[n];
        for (int i = 0; i < audioFrame.length; i++) {
            short audioData = audioFrame[i];
            sum += audioData * audioData;
            // Maps signed 16-bit samples onto 0 to 255: -32768 becomes 0, 0 becomes 127 and 32767
            // becomes 255.
            int bytedata = (int) ((audioData + 32768) / 65535.0f * 255.0f);
            fft[i] = (byte) bytedata;
        }
        // higher sensitivity means less attenuation of the level
        int attenuation = 90 - sensitivityRate;
        double rms = Math.sqrt(sum / n);
        // For example, with a rate of 90 (attenuation 0) and an RMS of 1000: 2500 / 10^4.5 * 1000
        // is about 79.06, its log10 is about 1.898, dba_ori is about 47.96 and db is about 0.80.
        // Silence gives an RMS of 0, log10 returns negative infinity, and the clamp below turns
        // that into -0.3.
        double dbamp = Math.log10(2500.0 / Math.pow(10, 4.5) * Math.pow(10, -attenuation / 20.0) * rms);
        double dba_ori = 20 * dbamp + 10;
        double db = dba_ori / 60.0;
        float db_f = (float) db;
        if (db_f < Default_MinLevel) {
            db_f = Default_MinLevel;
        }
        if (db_f > Default_MaxLevel) {
            db_f = Default_MaxLevel;
        }
        // The observed range only widens until setSensitivityRate resets it.
        if (_minLevel > db_f) {
            _minLevel = db_f;
        }
        if (_maxLevel < db_f) {
            _maxLevel = db_f;
        }
        // The clamped level is scaled against the observed range onto 0 to 1, multiplied by 100
        // and rounded.
        int result = Math.round(MathUtil.mapRange(_minLevel, _maxLevel, 0f, 1f, db_f) * 100);
        // The messenger call is made on the main looper through the handler.
        handler.post(() -> {
            ZGMicData data = new ZGMicData();
            data.setFft(fft);
            data.setLight((long) result);
            flutterMicApi.onMicDataUpdate(data, v -> {
            });
        });
    }

    @Override
    public void setSensitivityRate(ZGSensitivityRate arg) {
        // The range is reset so that levels measured under the old sensitivity do not skew the new
        // scale.
        _minLevel = Default_MaxLevel;
        _maxLevel = Default_MinLevel;
        sensitivityRate = Integer.parseInt(arg.getValue().toString());
    }

    @Override
    public void start() {
        // A session that is already recording is stopped first, so start always begins a fresh
        // recording.
        if (microphoneInput.isRecording()) {
            microphoneInput.stopRecording();
        }
        ConnectionManager.getCurrent().changeMusicMode(true);
        microphoneInput.startRecording();
    }

    @Override
    public void stop() {
        ConnectionManager.getCurrent().changeMusicMode(false);
        microphoneInput.stopRecording();
        // Pending frame posts are removed before an empty waveform and light 0 are sent, so no
        // late frame can overwrite the cleared state.
        handler.removeCallbacksAndMessages(null);
        ZGMicData data = new ZGMicData();
        data.setFft(new byte[0]);
        data.setLight(0L);
        flutterMicApi.onMicDataUpdate(data, v -> {
        });
    }


}
