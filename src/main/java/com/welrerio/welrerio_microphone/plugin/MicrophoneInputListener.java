package com.welrerio.welrerio_microphone.plugin;

import java.util.List;

/**
 * WelrerioMicrophonePlugin reads audio as little-endian 16-bit samples and forwards fft unchanged.
 */
public interface MicrophoneInputListener {
    void processAudioFrame(byte[]audio, List<Object> fft);
    void processAudioVolume(double flux, List<Object> fft, double threshold);
}
