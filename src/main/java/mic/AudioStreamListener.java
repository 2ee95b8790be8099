/*
 * Called on AudioRecorder's reader thread, once per buffer read.
 */
package mic;

/**
 * Receives each buffer of 16-bit PCM that an AudioRecorder reads.
 */
public interface AudioStreamListener {
    void sendAudioStream(byte[] data);
}
