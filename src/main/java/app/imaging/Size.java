package app.imaging;

/**
 * Represents a size by its larger and its smaller side.
 */
public class Size {

    private int min;
    private int max;

    public Size(int sizeA, int sizeB){
        // Sides are sorted here, so the order of the arguments never matters.
        max = Math.max(sizeA, sizeB);
        min = Math.min(sizeA, sizeB);
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

}
