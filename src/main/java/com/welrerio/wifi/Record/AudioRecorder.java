/*
 * startRecording builds an AudioRecord and a reader thread that loops while the volatile recording
 * flag is true, reading up to 1024 samples per call. stopRecording clears the flag, waits up to
 * 500 ms for the thread and stops the AudioRecord but keeps it; release also frees it. The three
 * lifecycle methods are synchronized on the instance, while isRecording reads the flag without
 * locking.
 */
package com.welrerio.wifi.Record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone as 16-bit mono PCM at 44.1 kHz on its own thread and hands every frame to
 * the listener on that thread. Needs the RECORD_AUDIO permission; without it startRecording leaves
 * isRecording false.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Samples per read; the buffer is at least FRAME_SIZE * 2 bytes, 1024 samples of 2 bytes each
     * giving 2048, so one full frame always fits.
     */
    private static final int FRAME_SIZE = 1024;

    public interface AudioFrameListener {
        void processAudioFrame(short[] audioFrame);
    }

    private final AudioFrameListener listener;
    private AudioRecord audioRecord;
    private Thread reader;
    private volatile boolean recording;

    public AudioRecorder(AudioFrameListener listener) {
        this.listener = listener;
    }

    public synchronized void startRecording() {
        // A start while already recording does nothing, so two reader threads are never started on
        // one recorder.
        if (recording) return;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A record kept by an earlier stopRecording is freed before a new one is built.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        // If the constructor or startRecording throws, release frees any half-built record and the
        // method returns with recording still false and no thread started.
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_SIZE * 2));
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            e.printStackTrace();
            release();
            return;
        }
        recording = true;
        // The thread reads from this local reference, so a later reassignment of the field does
        // not change what it reads.
        final AudioRecord record = audioRecord;
        reader = new Thread(() -> {
            while (recording) {
                short[] frame = new short[FRAME_SIZE];
                int read = record.read(frame, 0, frame.length);
                // Zero or negative results are skipped without ending the loop; only clearing
                // recording ends it.
                if (read <= 0) continue;
                // A short read is trimmed so the listener gets exactly the samples read, e.g. 600
                // samples give a 600-element array.
                if (read < frame.length) {
                    short[] part = new short[read];
                    System.arraycopy(frame, 0, part, 0, read);
                    frame = part;
                }
                // Runs on the reader thread, so a slow listener delays the next read and the UI
                // must not be touched here directly.
                listener.processAudioFrame(frame);
            }
        }, "AudioRecorder");
        reader.start();
    }

    public synchronized void stopRecording() {
        recording = false;
        if (reader != null) {
            try {
                // Waits at most 500 ms; if the thread is still inside read, the method goes on and
                // stops the record anyway.
                reader.join(500);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            reader = null;
        }
        if (audioRecord != null) {
            try {
                // stop on a record that never started throws IllegalStateException, which is
                // ignored here.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void release() {
        stopRecording();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
