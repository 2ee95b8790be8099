package speech.vosk;

import com.sun.jna.PointerType;

import java.io.IOException;

import org.vosk.LibVosk;
import org.vosk.Model;

/**
 * Wrapper around a native Vosk recognizer.
 */
public class VoskRecognizer extends PointerType implements AutoCloseable {

    /**
     * Creates the recognizer object
     *
     * @param model Vosk model
     * @param sampleRate The sample rate of the audio
     * @throws IOException thrown if recognizer can not be created
     */
    public VoskRecognizer(Model model, float sampleRate) throws IOException {
        super(LibVosk.vosk_recognizer_new(model, sampleRate));
        // Construction fails with IOException when getPointer() is null, so the other methods never see a
        // null getPointer().
        if (getPointer() == null) {
            throw new IOException("Failed to create a recognizer");
        }
    }

    /**
     * Creates the recognizer object with grammar
     *
     * @param model Vosk model
     * @param sampleRate The sample rate of the audio
     * @param grammar The grammar passed to the native recognizer
     * @throws IOException thrown if recognizer can not be created
     */
    public VoskRecognizer(Model model, float sampleRate, String grammar) throws IOException {
        // Unlike the first constructor, this one passes model.getPointer() rather than the model itself.
        super(LibVosk.vosk_recognizer_new_grm(model.getPointer(), sampleRate, grammar));
        if (getPointer() == null) {
            throw new IOException("Failed to create a recognizer");
        }
    }

    /**
     * Free recognizer native resources
     */
    @Override
    public void close() {
        // Frees the native recognizer; any call after close hands freed memory to native code, and
        // close must run only once.
        LibVosk.vosk_recognizer_free(getPointer());
    }

    /**
     * Accept voice data
     *
     * @param data Byte array with audio data
     * @param length Length of the data to process
     */
    public boolean acceptWaveform(byte[] data, int length) {
        // Returns true when an utterance has ended and getResult can be read; otherwise
        // getPartialResult shows progress.
        return LibVosk.vosk_recognizer_accept_waveform(getPointer(), data, length);
    }

    public boolean acceptWaveformFloat(float[] data, int length) {
        // Same as acceptWaveform, but length counts floats.
        return LibVosk.vosk_recognizer_accept_waveform_f(getPointer(), data, length);
    }

    public boolean acceptWaveformShort(short[] data, int length) {
        // Same as acceptWaveform, but length counts shorts.
        return LibVosk.vosk_recognizer_accept_waveform_s(getPointer(), data, length);
    }

    /**
     * Flushes any buffered audio into a last result; call it at the end of the stream.
     */
    public String getFinalResult() {
        return LibVosk.vosk_recognizer_final_result(getPointer());
    }
    
    public String getPartialResult() {
        return LibVosk.vosk_recognizer_partial_result(getPointer());
    }

    public String getResult() {
        return LibVosk.vosk_recognizer_result(getPointer());
    }

    public void reset() {
        LibVosk.vosk_recognizer_reset(getPointer());
    }

    public void setGrammar(String grammar) {
        LibVosk.vosk_recognizer_set_grm(getPointer(), grammar);
    }

    public void setMaxAlternatives(int maxAlternatives) {
        LibVosk.vosk_recognizer_set_max_alternatives(getPointer(), maxAlternatives);
    }
    
    public void setPartialWords(boolean enabled) {
        LibVosk.vosk_recognizer_set_partial_words(getPointer(), enabled);
    }
    
    public void setWords(boolean enabled) {
        LibVosk.vosk_recognizer_set_words(getPointer(), enabled);
    }
}
