package audio.resample;

import java.nio.ShortBuffer;

/**
 * Contract for copying interleaved 16-bit samples from input to output while converting the sample
 * rate; the three constants are shared instances of the implementations.
 */
public interface AudioResampler {
  AudioResampler downsampler = new DownsampleAudioResampler();
  AudioResampler upsampler = new UpsampleAudioResampler();
  AudioResampler passThrough = new PassThroughAudioResampler();
  void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels);
}
