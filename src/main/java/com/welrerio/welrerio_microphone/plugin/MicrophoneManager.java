/*
 * Captures microphone audio on a background thread and turns each chunk into spectrum bands, a
 * loudness value and an onset strength for a listener. startRecording creates the AudioRecord and
 * both analyzers, all sized from the same minimum buffer, then starts a loop that reads until
 * running goes false. stopRecording ends that loop, waits for it and releases the recorder. The
 * listener is always called on the recording thread, never on the caller's.
 */
package com.welrerio.welrerio_microphone.plugin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import audio.OnsetDetector;
import audio.SpectrumAnalyzer;
import dsp.ArrayUtils;
import dsp.SignalUtils;
import dsp.VolumeCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records the microphone (44.1 kHz, mono, 16-bit) on its own thread. Each buffer goes to the
 * listener twice: as PCM bytes with its band levels, then as a volume 0..1 with the same bands and
 * the onset strength. The same analysis as the audio player's microphone path.
 */
public class MicrophoneManager {
    private static final String TAG = "MicrophoneManager";
    private static final int SAMPLING_RATE = 44100;

    private final MicrophoneInputListener listener;
    /**
     * Kept so that a count set before recording starts is applied to the next analyzer.
     */
    private int fftCount = 20;
    private double sensitivity = 0.5;
    private AudioRecord audioRecord;
    private SpectrumAnalyzer analyzer;
    private OnsetDetector onsetDetector;
    private Thread thread;
    /**
     * volatile because the recording thread reads it in its loop while stopRecording writes it
     * from another thread.
     */
    private volatile boolean running;

    /**
     * Recording needs no context; the plug-in passes its application context.
     */
    public MicrophoneManager(Context context, MicrophoneInputListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Needs the RECORD_AUDIO permission; without it AudioRecord fails to start and this throws.
     */
    public synchronized void startRecording() {
        // A second call while recording is ignored, so there is only ever one loop and one
        // recorder.
        if (running) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // bufferSize is in bytes and each 16-bit sample takes two, so the analyzers get the sample
        // count: a 3584-byte buffer holds 1792 samples.
        analyzer = new SpectrumAnalyzer(SAMPLING_RATE, bufferSize / 2);
        analyzer.setBandCount(fftCount);
        analyzer.setGain(200);
        analyzer.setFrequencyRange(100, 18000);
        onsetDetector = new OnsetDetector(SAMPLING_RATE, bufferSize / 2);
        onsetDetector.setGain(250);
        onsetDetector.setFrequencyRange(100, 18000);
        audioRecord.startRecording();
        // Set before the thread starts so that the loop's first check sees true.
        running = true;
        // The thread captures this local reference, so clearing the field in stopRecording cannot
        // take the recorder away from a loop that is still running.
        final AudioRecord record = audioRecord;
        thread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (running) {
                // A result of zero or less, meaning an empty read or an error code, skips that
                // pass.
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    // Copying trims the buffer to the bytes actually read and gives process an
                    // array that the next read will not overwrite.
                    process(Arrays.copyOf(buffer, read));
                }
            }
        }, TAG);
        thread.start();
    }

    public synchronized void stopRecording() {
        if (!running) {
            return;
        }
        // Cleared first so the loop exits after its current read.
        running = false;
        audioRecord.stop();
        try {
            // The join comes before release, so the recorder is never released while the thread
            // may still be reading from it.
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the release below still runs.
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        thread = null;
    }

    public void setFFTCount(int count) {
        fftCount = count;
        // Before recording starts, analyzer is null and only fftCount is stored; startRecording
        // applies it then.
        SpectrumAnalyzer current = analyzer;
        if (current != null) {
            current.setBandCount(count);
        }
    }

    /**
     * 0..1; 0.5 gives the audio player's volume gain of 3.
     */
    public void setSensitivity(double sensitivity) {
        this.sensitivity = sensitivity;
    }

    private void process(byte[] data) {
        double[] input = SignalUtils.toDoubles(data);
        List<Object> fft = new ArrayList<>();
        // Bands are boxed into a List of Object for the listener, and the same list goes to both
        // callbacks.
        for (double band : analyzer.analyzeSamples(input)) {
            fft.add(band);
        }
        listener.processAudioFrame(data, fft);
        // The raw volume is scaled by sensitivity times 6 and capped at 1. At sensitivity 0.5, a
        // raw 0.2 gives 0.6 and a raw 0.5 gives 1.0.
        double volume = Math.min(1.0, VolumeCalculator.calculate(data) * sensitivity * 6);
        // The onset detector works on the decibel spectrum of the whole buffer, not on the bands.
        double threshold = onsetDetector.onsetStrength(ArrayUtils.toDecibels(SignalUtils.spectrum(input)));
        listener.processAudioVolume(volume, fft, threshold);
    }
}
