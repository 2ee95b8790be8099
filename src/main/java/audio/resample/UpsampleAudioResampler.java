/*
 * Raises the rate by copying each input frame once and inserting extra frames that repeat the last
 * written frame, with no interpolation. The repeats are spread among the copies by comparing the
 * remaining fraction on each side, with ties going to a real copy. Because of that tie rule, the
 * first step always copies a real frame, so a previous frame exists to repeat.
 */
package audio.resample;

import java.nio.ShortBuffer;

/**
 * A simple utility to upsample audio data.
 */
public class UpsampleAudioResampler implements AudioResampler {

  // Reads the already written sample one frame behind the output's current position.
  private static short sampleAt(ShortBuffer output, ShortBuffer input, int lag, int channels) {
    // For stereo the first call reads the previous frame's left sample. After that put advances
    // the position by one, the second call at position − 2 reads that frame's right sample.
    return output.get(output.position() - channels);
  }

  private static float ratio(int access, int total) {
    return (float) access / total;
  }

  @Override public void resample(ShortBuffer input, int inputSampleRate, ShortBuffer output, int outputSampleRate, int channels) {
    if (inputSampleRate > outputSampleRate) {
      throw new IllegalArgumentException("Illegal use of UpsampleAudioResampler");
    }
    if (channels != 1 && channels != 2) {
      throw new IllegalArgumentException("Illegal use of UpsampleAudioResampler. Channels:" + channels);
    }
    int numSamples = input.remaining() / channels;
    int newSamples = (int) Math.ceil(numSamples * ((double) outputSampleRate / inputSampleRate));
    int oldSamples = newSamples - numSamples;

    float newA = ratio(numSamples, numSamples);
    float oldA = ratio(oldSamples, oldSamples);

    int newRemaining = numSamples;
    int oldRemaining = oldSamples;

    // For example, 3 frames A, B, C from 22050 to 44100 Hz gives new=6 and old=3. The steps write
    // A, A, B, B, C, and the loop ends when the input runs out.
    while (newRemaining > 0 && oldRemaining > 0) {
      if (newA >= oldA) {
        output.put(input.get());
        if (channels == 2) {
          output.put(input.get());
        }
        newRemaining--;
        newA = ratio(newRemaining, numSamples);
      } else {
        output.put(sampleAt(output, input, 1, channels));
        if (channels == 2) {
          output.put(sampleAt(output, input, 2, channels));
        }
        oldRemaining--;
        oldA = ratio(oldRemaining, oldSamples);
      }
    }
  }
}
