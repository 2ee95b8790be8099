package app.imaging;

/**
 * Transforms a size.
 */
public interface Transform {

    /**
     * Implementations may return the given instance itself or a size they keep.
     */
    Size apply(Size sizeToTransform);

}
