/*
 * Reduces a magnitude spectrum to band levels spaced evenly on a log-frequency scale between
 * minFreq and maxFreq. analyze weights each bin by a frequency curve and takes the loudest
 * weighted bin in each band times the gain. It then smooths across bands, blends with the previous
 * frame, and rescales to at most 1 when the loudest band exceeds 1. setBandCount,
 * setFrequencyRange and reset rebuild the bands and zero the decay history. A spectrum of a new
 * length recomputes the weights and the bin width.
 */
package audio;

import dsp.ArrayUtils;
import app.util.MathUtil;
import dsp.SignalUtils;

import java.util.ArrayList;
import java.util.List;

public class SpectrumAnalyzer {
    private List bands;
    private double binWidth;    //每个点代表的频率
    private float sampleRate;
    /**
     * Holds one weight per spectrum bin, so its length is half the window.
     */
    private double[] weights;
    private double gain = 200;
    private int bandCount = 20;
    private double minFreq = 100;
    private double maxFreq = 16000;
    private double[] prevBands;
    /**
     * The share of the previous frame's band value kept in each new value.
     */
    private double smoothing = .5;

    public SpectrumAnalyzer(float sampleRate, int windowSize) {
        this.weights = computeWeights(sampleRate, windowSize);
        this.bands = buildBands();
        this.sampleRate = sampleRate;
    }

    private double[] scaleByPeak(double[] values) {
        double[] scaled = new double[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Uses the peak set by the latest applyDecay, so it must run after that method.
            float num = MathUtil.map(0.0f, (float) peak, 0.0f, 1.0f, (float) values[i]);
            if (num > 1.0) {
                num = 1.0f;
            }
            scaled[i] = num;
        }
        return scaled;
    }

    private List buildBands() {
        List list = new ArrayList();
        this.prevBands = new double[this.bandCount];
        // Gives octaves per band. With the defaults of 100 to 16000 Hz and 20 bands, log2(160) ≈
        // 7.32 and 7.32 / 20 ≈ 0.366, so the first band spans 100 Hz to about 128.9 Hz.
        double octaveStep = Math.log(this.maxFreq / this.minFreq) / Math.log(2.0);
        octaveStep /= (double) this.bandCount;
        BandEdges band = new BandEdges(this.minFreq, 0.0);
        double hi;
        for (int i = 0; i < this.bandCount; i++) {
            hi = band.low * Math.pow(2.0, octaveStep);
            // The last band ends exactly at maxFreq, so rounding in the repeated multiply can't
            // leave a gap or overshoot.
            if (i == this.bandCount - 1) {
                hi = this.maxFreq;
            }

            band.high = hi;
            BandEdges newBand = new BandEdges(band.low, band.high);
            list.add(newBand);
            band.low = hi;
            // Zeroing the history here is what lets reset and the setters drop earlier frames.
            this.prevBands[i] = 0.0;
        }

        return list;
    }

    private double[] computeWeights(double sampleRate, int windowSize) {
        // binWidth is set here as a side effect. For example, 44100 Hz over a 1024-point window
        // gives about 43.07 Hz per bin.
        this.binWidth = sampleRate / (double) windowSize;
        double highPoleSq = Math.pow(12194.217, 2.0);
        double lowPoleSq = Math.pow(20.598997, 2.0);
        double midPoleSq1 = Math.pow(107.65265, 2.0);
        double midPoleSq2 = Math.pow(737.86223, 2.0);
        int half = windowSize / 2;
        double[] freqSq = new double[half];
        int j = 0;
        for (int i = 0; i < half; ++i) {
            double freq = (double) i * 1.0;
            freq *= this.binWidth;
            freqSq[i] = freq;
            freqSq[i] *= freqSq[i];
        }

        double[] numerator = new double[half];
        double[] denominator = new double[half];
        double[] result = new double[half];

        while (j < half) {
            numerator[j] = highPoleSq * freqSq[j] * freqSq[j];
            denominator[j] = (freqSq[j] + lowPoleSq) * Math.sqrt((freqSq[j] + midPoleSq1) * (freqSq[j] + midPoleSq2)) * (freqSq[j] + highPoleSq);
            // At bin 0 the frequency is 0, so the numerator and the weight are 0 and that bin is
            // dropped.
            result[j] = 1.2589 * numerator[j] / denominator[j];
            j++;
        }

        return result;
    }

    private double maxInBand(BandEdges band, double[] spectrum, double binWidth) {
        int end;
        int length = spectrum.length;
        // For example, at 43.07 Hz per bin, 100 to 128.9 Hz gives start 2 and end 3, so only bin 2
        // is scanned because end is exclusive. A band that starts past the last bin yields 0.
        int start = (int) Math.round(band.low / binWidth);
        end = (int) Math.min(Math.round(band.high / binWidth), length - 1);
        double max = 0.0f;
        if (start < length && end < length) {
            // Narrow low bands can round start and end to the same bin. That bin is returned
            // directly, because the loop would scan nothing and give 0.
            if (end - start == 0) {
                return spectrum[start];
            }

            for (int i = start; i < end; ++i) {
                if (spectrum[i] > max) {
                    max = spectrum[i];
                }
            }
        }

        return max;
    }

    /*
     * Applies a 7-point linear convolution
     */
    private double[] smooth(double[] values) {
        // The weights sum to 17, so a flat input such as all ones stays 1 after smoothing.
        double[] kernel = new double[]{1.0, 2.0, 3.0, 5.0, 3.0, 2.0, 1.0};
        double kernelSum = 0.0;
        for (int k = 0; k < kernel.length; ++k) {
            kernelSum += kernel[k];
        }

        int length = values.length;
        double[] smoothed = new double[length];
        int i;
        // The three bins at each end lack a full neighbourhood and are copied unchanged.
        for (i = 0; i < 3; ++i) {
            smoothed[i] = values[i];
        }

        for (i = 3; i < length - 3; ++i) {
            int src = i - 3;
            int count = i + 3 - src + 1;
            if (count > kernel.length) {
                count = kernel.length;
            }

            double sum = 0.0;
            for (int k = 0; k < count; ++k) {
                sum += values[src] * kernel[k];
                ++src;
            }

            sum /= kernelSum;
            smoothed[i] = sum;
        }

        for (i = length - 3; i < length; ++i) {
            smoothed[i] = values[i];
        }

        return smoothed;
    }

    private double peak = 0;

    private double[] applyDecay(double[] bandValues) {
        double[] result = new double[this.bandCount];
        this.peak = 0.0;
        double factor = this.smoothing;

        double previous;
        for (int i = 0; i < this.bandCount; ++i) {
            previous = this.prevBands[i];

            double value = bandValues[i];
            value = previous * factor + value * (1.0 - factor);
            // Clamps negatives and NaN to 0, since !(value > 0) is true for both. For example,
            // previous 0.8 and new 0.2 give 0.5.
            if (!(value > 0.0)) {
                value = 0.0;
            }

            result[i] = value;
            this.prevBands[i] = value;
            if (value > this.peak) {
                this.peak = value;
            }
        }

        return result;
    }

    public double[] analyze(double[] spectrum) {
        if (spectrum.length != this.weights.length) {
            // The spectrum is taken to be half a window, so the weights are rebuilt for a window
            // twice its length.
            this.weights = this.computeWeights(this.sampleRate, spectrum.length * 2);
        }

        int count = spectrum.length;
        double[] weighted = new double[count];

        int i;
        for (i = 0; i < count; ++i) {
            weighted[i] = spectrum[i] * this.weights[i];
        }

        count = this.bands.size();
        spectrum = new double[count];
        for (i = 0; i < count; ++i) {
            spectrum[i] = this.maxInBand((BandEdges) this.bands.get(i), weighted, this.binWidth) * this.gain;
        }

        // This guard is needed because smooth copies indexes 0 to 2 without checking the length.
        if (count >= 3) {
            spectrum = this.smooth(spectrum);
        }

        weighted = this.applyDecay(spectrum);

        spectrum = weighted;
        // Values are rescaled only when some band exceeds 1. Otherwise the decayed values pass
        // through unchanged.
        if (this.peak > 1.0) {
            spectrum = this.scaleByPeak(weighted);
        }

        return spectrum;
    }

    public double[] analyzeSamples(double[] samples) {
        samples = SignalUtils.applyWindow(samples);
        samples = ArrayUtils.toMono(samples);
        samples = this.analyze(samples);
        return samples;
    }

    public void reset() {
        // Rebuilding the bands also zeros the decay history.
        this.bands = this.buildBands();
    }

    public void setGain(double gain) {
        // The gain multiplies each band's maximum before smoothing and decay.
        this.gain = gain;
    }

    public void setBandCount(int bandCount) {
        this.bandCount = bandCount;
        this.bands = this.buildBands();
    }

    public void setFrequencyRange(double minFreq, double maxFreq) {
        this.minFreq = minFreq;
        this.maxFreq = maxFreq;
        this.bands = buildBands();
    }

}
