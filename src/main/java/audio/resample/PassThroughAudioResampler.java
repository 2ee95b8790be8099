/*
 * Copies all remaining input into output unchanged and accepts only equal rates, ignoring
 * channels. put(ShortBuffer) advances both buffers and throws BufferOverflowException if output
 * lacks room.
 */
package audio.resample;

import java.nio.ShortBuffer;

/**
 * A simple utility to passthrough audio data.
 */
public class PassThroughAudioResampler implements AudioResampler {
  @Override public void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels) {
    if (inputSampleRate != outputSampleRate) {
      throw new IllegalArgumentException("Illegal use of PassThroughAudioResampler");
    }
    output.put(input);
  }
}
