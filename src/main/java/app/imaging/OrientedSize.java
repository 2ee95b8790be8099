package app.imaging;

/**
 * A size that also keeps its sides in the order they were given.
 */
public class OrientedSize extends Size {

    private int first;
    private int second;


    public OrientedSize(int sizeA, int sizeB) {
        // Min and max come from the parent, while first and second keep the argument order.
        super(sizeA, sizeB);
        this.first = sizeA;
        this.second = sizeB;
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }
}
