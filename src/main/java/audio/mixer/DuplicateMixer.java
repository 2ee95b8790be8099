/*
 * Writes each source sample twice in a row, which doubles the length, until either buffer runs
 * short.
 */
package audio.mixer;

import java.nio.ShortBuffer;

public class DuplicateMixer implements SampleMixer {

	@Override
	public int scaleLength(int length) {
		return length * 2;
	}

	@Override
	public void mix(ShortBuffer src, ShortBuffer dest) {
		int sz = Math.min(src.remaining(), dest.remaining() / 2);
		for(int i = 0; i < sz; ++i) {
			short a = src.get();
			dest.put(a);
			dest.put(a);
		}
	}

}
