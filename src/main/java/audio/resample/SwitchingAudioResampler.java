package audio.resample;

import java.nio.ShortBuffer;

public class SwitchingAudioResampler implements AudioResampler {
  /**
   * Picks by comparing rates: lower input goes to the shared upsampler, higher to the downsampler,
   * equal to pass-through. Each delegate's own checks still apply, such as needing 1 or 2 channels
   * when the rates differ.
   */
  @Override public void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels) {
    if (inputSampleRate < outputSampleRate) {
      upsampler.resample(input, inputSampleRate, output, outputSampleRate, channels);
    } else if (inputSampleRate > outputSampleRate) {
      downsampler.resample(input, inputSampleRate, output, outputSampleRate, channels);
    } else {
      passThrough.resample(input, inputSampleRate, output, outputSampleRate, channels);
    }
  }
}
