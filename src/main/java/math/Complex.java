/*
 * A value type for complex arithmetic: each operation returns a new Complex and leaves both
 * operands unchanged.
 */
package math;

/** An immutable complex number, as the FFT in RecordService uses it. */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double real, double imag) {
        this.re = real;
        this.im = imag;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public Complex plus(Complex b) {
        return new Complex(re + b.re, im + b.im);
    }

    public Complex minus(Complex b) {
        return new Complex(re - b.re, im - b.im);
    }

    public Complex times(Complex b) {
        // Uses (a+bi)(c+di) = (ac−bd) + (ad+bc)i; for example, (1+2i)(3+4i) = −5+10i.
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }
}
