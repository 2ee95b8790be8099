/*
 * Turns raw PCM into samples, can Hann-window a frame, and computes magnitudes with a radix-2 FFT.
 * spectrum pads the frame before handing it to fft.
 */
package dsp;

/**
 * Sample conversion, windowing and the magnitude spectrum for the audio analysers.
 */
public class SignalUtils {
    /**
     * 16-bit little-endian PCM to samples in -1..1; an odd trailing byte is dropped.
     */
    public static double[] toDoubles(byte[] data) {
        double[] samples = new double[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte is masked and the high byte keeps its sign through the shift. Bytes
            // 0x00, 0x80 give -32768, which is -1.0; bytes 0xFF, 0x7F give 32767, just under 1.
            int value = (data[2 * i] & 0xFF) | (data[2 * i + 1] << 8);
            samples[i] = value / 32768.0;
        }
        return samples;
    }

    /**
     * A Hann-windowed copy of the frame.
     */
    public static double[] applyWindow(double[] samples) {
        int n = samples.length;
        double[] windowed = new double[n];
        for (int i = 0; i < n; i++) {
            // The ends of the frame go to 0 and its middle keeps full weight. A one-sample frame
            // is copied as is, since n - 1 would be 0.
            windowed[i] = n > 1 ? samples[i] * 0.5 * (1 - Math.cos(2 * Math.PI * i / (n - 1))) : samples[i];
        }
        return windowed;
    }

    /**
     * One-sided magnitude spectrum |X[k]| of the frame, zero-padded to a power of two N: N / 2
     * bins, bin k at k * sampleRate / N.
     */
    public static double[] spectrum(double[] samples) {
        int n = 1;
        // Finds the smallest power of two at least the length: 1000 samples give 1024, and an
        // empty frame gives 1 and no bins.
        while (n < samples.length) {
            n <<= 1;
        }
        double[] re = new double[n];
        double[] im = new double[n];
        System.arraycopy(samples, 0, re, 0, samples.length);
        fft(re, im);
        double[] magnitudes = new double[n / 2];
        for (int k = 0; k < magnitudes.length; k++) {
            magnitudes[k] = Math.hypot(re[k], im[k]);
        }
        return magnitudes;
    }

    /** In-place iterative radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal reordering: j walks the reversed count of i by adding 1 from the top bit.
        // For n = 8, i = 1 gives j = 4 and i = 3 gives j = 6. Swapping only when i < j swaps each
        // pair once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The negative angle makes this the forward transform, and results are not scaled by
            // 1/n.
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
