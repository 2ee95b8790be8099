/*
 * Converts magnitudes to decibels and, through SignalUtils.spectrum, frames to magnitude spectra.
 * Both return new arrays.
 */
package dsp;

/**
 * Array conversions for the audio analysers.
 */
public class ArrayUtils {
    /** Magnitudes below this count as silence (-200 dB) instead of minus infinity. */
    private static final double FLOOR = 1e-10;

    /**
     * 20 * log10 of each magnitude.
     */
    public static double[] toDecibels(double[] magnitudes) {
        double[] decibels = new double[magnitudes.length];
        for (int i = 0; i < magnitudes.length; i++) {
            // abs allows negative input. A magnitude of 1 gives 0 dB, 0.1 gives -20 dB, and 0
            // gives -200 dB.
            decibels[i] = 20 * Math.log10(Math.max(Math.abs(magnitudes[i]), FLOOR));
        }
        return decibels;
    }

    /**
     * Folds a real (mono) frame into its one-sided magnitude spectrum, the n / 2 bins that
     * SpectrumAnalyzer.analyze takes.
     */
    public static double[] toMono(double[] samples) {
        return SignalUtils.spectrum(samples);
    }
}
