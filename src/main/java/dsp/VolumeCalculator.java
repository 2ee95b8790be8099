package dsp;

/**
 * Loudness of a buffer of 16-bit little-endian PCM: the RMS of its samples scaled to 0..1
 * (a full-scale square wave gives 1).
 */
public class VolumeCalculator {
    public static double calculate(byte[] data) {
        double[] samples = SignalUtils.toDoubles(data);
        if (samples.length == 0) {
            return 0;
        }
        double sum = 0;
        for (double sample : samples) {
            sum += sample * sample;
        }
        return Math.min(1.0, Math.sqrt(sum / samples.length));
    }
}
