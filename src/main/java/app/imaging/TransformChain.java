/*
 * Applies each added transform to the previous one's result, in the order they were added; with
 * none added, apply returns the given size unchanged.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.List;

public class TransformChain implements Transform{

    private final List<Transform> transforms  = new ArrayList<>();

    @Override
    public Size apply(Size size) {
        Size transformedSize = size;

        for (Transform t: transforms) {
            // transform sobre el resultado anterior
            transformedSize = t.apply(transformedSize);
        }

        return transformedSize;
    }

    public void addTransform(final Transform transform) {
        transforms.add(transform);
    }

}
