/*
 * Scores how strongly a new sound starts between successive frames. Each frame's spectrum is
 * reduced by a SpectrumAnalyzer to 512 bands, and onsetStrength sums how much each band rose over
 * the previous frame. The first frame after construction or reset only fills the history and
 * scores 0.
 */
package audio;

//打击乐(音乐)检测器，也称"起音"检测
public class OnsetDetector {
    private SpectrumAnalyzer analyzer;  //频谱分析器
    private double[] previousSpectrum;

    public OnsetDetector(float sampleRate, int windowSize) {
        this.analyzer = new SpectrumAnalyzer(sampleRate, windowSize);
        // Rebuilds the analyzer's bands at 512 in place of its default count.
        this.analyzer.setBandCount(512);
    }

    public void reset() {
        // Clearing the history makes the next call score 0. The analyzer reset rebuilds its bands
        // and zeros its decay state.
        this.previousSpectrum = null;
        this.analyzer.reset();
    }

    public void setGain(double gain){
        this.analyzer.setGain(gain);
    }
    public void setFrequencyRange(double minFreq, double maxFreq) {
        this.analyzer.setFrequencyRange(minFreq, maxFreq);
    }

    public double onsetStrength(double[] spectrum) {
        spectrum = this.analyzer.analyze(spectrum);     //把每一段的特征数据拿出来
        if(previousSpectrum==null){
            previousSpectrum = spectrum;
            return 0;
        }
        double total = 0.0;
        int i = 0;

        while(true) {
            double diff;
            if (i < spectrum.length) {
                diff = spectrum[i];
                // A band that the previous frame lacks contributes nothing.
                if (i < this.previousSpectrum.length) {
                    diff -= this.previousSpectrum[i];
                } else {
                    diff = 0.0;
                }

                if (diff > 0.0) {
                    // With 512 bands, bands 0 to 25 count triple and bands 26 to 102 count one and
                    // a half. Only rises add to the total, and falls are ignored.
                    if ((double)i < (double)spectrum.length * 0.05) {//前5%特征 权重调高
                        diff *= 3.0;
                    } else if ((double)i < (double)spectrum.length * 0.2) {
                        diff *= 1.5;
                    }
                    total += diff;
                }
                ++i;
            } else {
                // analyze returns a new array each time, so keeping the reference is enough.
                this.previousSpectrum = spectrum;
                return total;
            }
        }
    }

}
