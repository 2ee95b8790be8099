/*
 * Ignores the input size and always returns the one size built from the constructor's two sides.
 */
package app.imaging;

public class FixedSizeTransform implements Transform{

    private final Size size;

    public FixedSizeTransform(final int  sizeA, final int sizeB){
        this.size = new Size(sizeA, sizeB);
    }

    @Override
    public Size apply(Size sizeToTransform) {
        return size;
    }
}
