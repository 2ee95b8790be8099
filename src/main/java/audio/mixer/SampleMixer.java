/*
 * Mixers map an input length to an output length and write samples; BLEND halves the length,
 * DUPLICATE doubles it and COPY keeps it.
 */
package audio.mixer;

import java.nio.ShortBuffer;

public interface SampleMixer {

	int scaleLength(int length);
	void mix(ShortBuffer src, ShortBuffer dest);

	public static final SampleMixer BLEND = new BlendMixer();
	public static final SampleMixer DUPLICATE = new DuplicateMixer();
	public static final SampleMixer COPY = new CopyMixer();
}
