package audio.mixer;

import java.nio.ShortBuffer;

/**
 * Audio wave copy mixer joins one sample to another.
 *
 */
public class CopyMixer implements SampleMixer {

	@Override
	public void mix(ShortBuffer src, ShortBuffer dest) {
		// This does not clip to fit. It throws BufferOverflowException if dest has less room than
		// src has remaining.
		dest.put(src);
	}

	@Override
	public int scaleLength(int length) {
		return length;
	}

}
