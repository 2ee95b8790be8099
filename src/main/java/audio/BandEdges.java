/*
 * A plain mutable holder; the constructor stores both edges as given, without checks.
 */
package audio;

/**
 * The lower and upper frequency (Hz) of one analyser band.
 */
public class BandEdges {
    public double low;
    public double high;

    public BandEdges(double low, double high) {
        this.low = low;
        this.high = high;
    }
}
