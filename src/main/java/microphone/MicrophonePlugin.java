/*
 * Process-wide microphone backend: init creates the shared instance once, configure builds an
 * AudioRecorder that calls back into sendAudioStream, and each buffer is forwarded as raw bytes,
 * as a volume value, or both, per the configured flags. release drops the recorder and the shared
 * instance, so a later init builds a new one.
 */
package microphone;

import android.content.Context;
import android.util.Log;

import dsp.VolumeCalculator;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import mic.AudioRecorder;
import mic.AudioStreamListener;

public class MicrophonePlugin extends MicrophonePluginBase implements MicrophoneControl, AudioStreamListener {
    private static MicrophonePlugin instance;
    private AudioRecorder recorder;
    private boolean needRecordStream = false;
    private boolean needVolume = false;

    MicrophonePlugin(Context context, BinaryMessenger messenger) {
        super(context, messenger);
    }

    public static void init(Context context, BinaryMessenger messenger) {
        // A second init keeps the first context and messenger; only the log shows the new context.
        if (instance == null) {
            instance = new MicrophonePlugin(context, messenger);
        }
        Log.i("TAG", "CreateAcmeMicrophoneManager context: " + context);
    }

    public static MicrophonePlugin getInstance() {
        return instance;
    }

    @Override
    public void configure(Map config) {
        // A null config changes nothing, including the current recorder and flags.
        if (config != null) {
            Object setNeedRecordSteam = config.get("setNeedRecordSteam");
            Object setNeedVolume = config.get("setNeedVolume");
            // A missing or non-Boolean value counts as false; key spellings must match the
            // caller's map as written.
            boolean recordStream = setNeedRecordSteam instanceof Boolean ? (Boolean) setNeedRecordSteam : false;
            boolean volume = setNeedVolume instanceof Boolean ? (Boolean) setNeedVolume : false;
            needRecordStream = recordStream;
            needVolume = volume;
            // A new configuration always replaces the current recorder
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recorder = new AudioRecorder(context, this, config);
        }
    }

    @Override
    public void start() {
        // Start and stop before any configure, or after release, do nothing.
        if (recorder != null) {
            recorder.start();
        }
    }

    @Override
    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    @Override
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        instance = null;
    }

    @Override
    public void sendAudioStream(byte[] data) {
        if (needRecordStream) {
            sendStreamData(data);
        }
        if (needVolume) {
            double volume = VolumeCalculator.calculate(data);
            sendRecordVolume(volume);
        }
    }

}
