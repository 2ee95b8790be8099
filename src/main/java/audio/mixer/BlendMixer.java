package audio.mixer;

import java.nio.ShortBuffer;

/**
 * Audio wave blend mixer. Each pair of source samples is mixed into one sample.
 */
public class BlendMixer implements SampleMixer {

	@Override
	public int scaleLength(int length) {
		return length / 2;
	}

	@Override
	public void mix(ShortBuffer src, ShortBuffer dest) {
		int sz = Math.min(src.remaining() / 2, dest.remaining());
		for(int i = 0; i < sz; ++i) {
			// Samples are shifted to 0..65535. Mixing -16384 (a=16384) with silence (b=32768)
			// gives m=16384, which is written back as -16384.
			int a = src.get() + 32768;
			int b = src.get() + 32768;
			
			int m;
			if((a < 32768) || (b < 32768)) {
				m = a * b / 32768;
			} else {
				m = 2 * (a + b) - (a * b) / 32768 - 65535;
			}
			if(m > 65535) {
				m = 65535;
			}
			
			dest.put((short)(m - 32768));
		}
	}
}
