/*
 * Turns microphone frames into a loudness level. start() creates an AudioRecorder whose callback
 * takes each frame's RMS, converts it to decibels with calibration, and posts the level and the
 * frame to a main-looper Handler, which calls the Listener. setSensitivity folds its gain into
 * calibration, which the callback reads on every frame. start() calls stop() first, so a monitor
 * keeps at most one recorder running.
 */
package com.welrerio.wifi.Record;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AudioMonitor {
    // This runs on the audio sample thread, so all events are posted to a handler.
    public interface Listener {
        void onLevel(AudioMonitor src, float level, short[] samples);
    }

    Listener listener;
    AudioMonitor self = this;

    public void setListener(Listener l) {
        listener = l;
    }

    private double dbOffset = 10.0;
    /**
     * The base factor 2500 / 10^4.5 is about 0.0791. The instance initializer below applies the
     * default 40 dB gain, which gives about 0.000791.
     */
    private double calibration = 2500.0 / Math.pow(10.0, 90.0 / 20.0);
    private double smoothedPower;
    private double smoothing = 0.0;
    private int gainDb = 40;

    public void setSensitivity(int sensitivity) {
        // The factor follows the sensitivity in 1 dB steps. Sensitivity 55 gives gainDb 35,
        // -35/20.0 = -1.75, and a factor of about 0.0178.
        gainDb = 90-sensitivity;

        // The factor is rebuilt from the base value, so repeated calls don't compound earlier
        // gains.
        calibration = 2500.0 / Math.pow(10.0, 90.0 / 20.0);
        calibration *= Math.pow(10.0, (-gainDb) / 20.0);
    }

    {
        calibration *= Math.pow(10.0, (-gainDb) / 20.0);
    }

    private AudioRecorder recorder;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg1 is an int, so the level crosses threads scaled by 10000 and truncated: 0.13275
            // arrives as 0.1327.
            float level = msg.arg1 / 10000.0f;
            short[] samples = (short[]) msg.obj;
            if (null != listener) {
                listener.onLevel(self, level, samples);
            }
        }
    };

    public void start() {
        stop();
        recorder = new AudioRecorder(new AudioRecorder.AudioFrameListener() {
            @Override
            public void processAudioFrame(short[] audioFrame) {
                double sum = 0;
                for (int i = 0; i < audioFrame.length; i++) {
                    sum += audioFrame[i] * audioFrame[i];
                }
                double rms = Math.sqrt(sum / audioFrame.length);
                // With smoothing at 0 this is just the current RMS. A frame of all zeros gives
                // log10(0) = -Infinity, which the int cast below turns into Integer.MIN_VALUE.
                smoothedPower = (smoothing * (smoothedPower) + (1 - smoothing) * rms);
                // Example at the default calibration: RMS 1000 gives 20·log10(0.791) ≈ -2.04, plus
                // 10 is 7.96, divided by 60 is about 0.133.
                double outVal = 20.0 * Math.log10(calibration * smoothedPower);
                outVal += dbOffset;
                outVal /= 60.0;
                float level = (float) outVal;
                Message m = handler.obtainMessage(0);
                m.arg1 = (int) (level * 10000.0f);// Transfer the level.
                m.obj = audioFrame;
                handler.sendMessage(m);
            }
        });
        recorder.startRecording();
    }

    public void stop() {
        if (null != recorder) {
            recorder.stopRecording();
            recorder = null;
        }
    }
}
