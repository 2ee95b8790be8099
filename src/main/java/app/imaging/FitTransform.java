package app.imaging;

/**
 * Transforms the size to fit the maximum values passed in the constructor. If the long limit is
 * Integer.MAX_VALUE, only the short side is limited. The resulting sides are rounded down to even values.
 */
public class FitTransform implements Transform{

    private final int maxShort;
    private final int maxLong;

    public FitTransform(int maxShortSize, int maxLongSize){
        this.maxShort = maxShortSize;
        this.maxLong = maxLongSize;
    }

    /**
     * Only the short side is limited.
     */
    public FitTransform(int maxShortSize){
        this.maxShort = maxShortSize;
        this.maxLong = Integer.MAX_VALUE;
    }

    @Override
    public Size apply(Size size) {
        // A size already within both limits is returned as the same instance, with no even
        // rounding.
        if (size.getMin() > maxShort || size.getMax() > maxLong) {

            float scaleFactorShort = (float)size.getMin() / (float) maxShort;
            float scaleFactorLong = (float)size.getMax() / (float) maxLong;
            float ratio = (float)size.getMin() / (float)size.getMax();

            int newWidth;
            int newHeight;

            // The side that overshoots more sets the scale. For example, 4000x3000 with short 1080
            // and long 1920 gives long 2.08 and short 2.78, so short becomes 1080 and long becomes
            // 1080 / 0.75 = 1440.
            if (scaleFactorLong >= scaleFactorShort) {
                  newHeight = maxLong;
                  newWidth = (int) (ratio * newHeight);
            } else {
                  newWidth = maxShort;
                  newHeight = (int) (newWidth / ratio);

            }

            // An odd result drops by one, so 1441 becomes 1440.
            if (newWidth%2 != 0) {newWidth--;}
            if (newHeight%2 != 0) {newHeight--;}

            return new Size(newWidth, newHeight);


        } else {
            return size;
        }
    }



}
