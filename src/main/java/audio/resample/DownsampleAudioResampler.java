/*
 * Lowers the rate by dropping whole frames rather than averaging them. It keeps ceil(frames ×
 * out/in) of them and spreads the skips evenly among the kept frames. Only mono or stereo is
 * accepted.
 */
package audio.resample;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * A simple utility to downsample audio data.
 */
public class DownsampleAudioResampler implements AudioResampler {

  private static float ratio(int access, int total) {
    return (float) access / total;
  }

  @Override public void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels) {
    if (inputSampleRate < outputSampleRate) {
      throw new IllegalArgumentException("Illegal use of DownsampleAudioResampler");
    }
    if (channels != 1 && channels != 2) {
      throw new IllegalArgumentException("Illegal use of DownsampleAudioResampler. Channels:" + channels);
    }
    int numSamples = input.remaining() / channels;
    int newSamples = (int) Math.ceil(numSamples * ((double) outputSampleRate / inputSampleRate));
    int oldSamples = numSamples - newSamples;

    float newA = ratio(newSamples, newSamples);
    float oldA = ratio(oldSamples, oldSamples);

    int newRemaining = newSamples;
    int oldRemaining = oldSamples;

    // Each counter's remaining fraction is compared, and the larger side acts next, with ties
    // going to keep. For example, 4 frames from 44100 to 22050 Hz gives new=2 and old=2. The steps
    // are keep frame 0 (1≥1), skip frame 1, keep frame 2 (0.5≥0.5), and then stop, leaving frame 3
    // unread.
    while (newRemaining > 0 && oldRemaining > 0) {
      if (newA >= oldA) {
        output.put(input.get());
        if (channels == 2) {
          output.put(input.get());
        }
        newRemaining--;
        newA = ratio(newRemaining, newSamples);
      } else {
        ((Buffer) input).position(input.position() + channels);
        oldRemaining--;
        oldA = ratio(oldRemaining, oldSamples);
      }
    }
  }
}
