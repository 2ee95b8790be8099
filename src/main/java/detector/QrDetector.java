package detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * Finds a two-dimensional code from the four corners of its white-bordered region. The two sides
 * with the fewest colour changes are treated as solid edges, and the changes along the opposite
 * sides count its modules.
 */
public final class QrDetector {

    private final BitMatrix image;
    private final WhiteRectangleDetector rectangleDetector;

    /**
     * The rectangle detector is built once per image, and building it can already throw
     * NotFoundException.
     */
    public QrDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.rectangleDetector = new WhiteRectangleDetector(image);
    }

    /**
     * <p>
     * Locates the four corners of a code in the image and samples its grid.
     * </p>
     *
     * @return {@link DetectorResult} encapsulating the sampled bits and the corner points
     * @throws NotFoundException if no code can be found
     */
    public DetectorResult detect() throws NotFoundException {
        // The side pairs below treat A and D as opposite corners, and B and C as opposite corners.
        ResultPoint[] cornerPoints = rectangleDetector.detect();
        ResultPoint pointA = cornerPoints[0];
        ResultPoint pointB = cornerPoints[1];
        ResultPoint pointC = cornerPoints[2];
        ResultPoint pointD = cornerPoints[3];

        List<Transition> transitions = new ArrayList<Transition>(4);
        transitions.add(transitionsBetween(pointA, pointB));
        transitions.add(transitionsBetween(pointA, pointC));
        transitions.add(transitionsBetween(pointB, pointD));
        transitions.add(transitionsBetween(pointC, pointD));
        // Sorted ascending by transition count. Collections.sort is stable, so tied sides keep the
        // insertion order above.
        Collections.sort(transitions, new DistanceComparator());

        // The two sides with the fewest transitions are the solid edges of the code
        Transition topLeftTranstion = transitions.get(0);
        Transition topRightTransition = transitions.get(1);

        // Keys are the same corner objects shared between sides. If the two lowest sides share a
        // corner, that corner counts 2 and the others 1. If they are opposite sides, all four
        // count 1, no corner is found and detection fails.
        Map<ResultPoint, Integer> pointCount = new HashMap<ResultPoint, Integer>();
        incrementCount(pointCount, topLeftTranstion.getFrom());
        incrementCount(pointCount, topLeftTranstion.getTo());
        incrementCount(pointCount, topRightTransition.getFrom());
        incrementCount(pointCount, topRightTransition.getTo());

        ResultPoint topLeftPoint = null;
        ResultPoint topRightPoint = null;
        ResultPoint cornerPoint = null;

        // HashMap iteration order is unspecified, so which end lands in topLeftPoint or
        // topRightPoint is arbitrary until reordered below.
        for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
            ResultPoint point = entry.getKey();
            if (entry.getValue() == 2) {
                cornerPoint = point; // the corner shared by both solid sides
            } else if (topLeftPoint == null) {
                topLeftPoint = point;
            } else {
                topRightPoint = point;
            }
        }

        if (topLeftPoint == null || cornerPoint == null || topRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint[] corners = new ResultPoint[]{topLeftPoint, cornerPoint, topRightPoint};
        // Puts the vertex opposite the longest side in the middle and fixes the winding of the
        // other two, so the result does not depend on map order.
        ResultPoint.orderBestPatterns(corners);
        topLeftPoint = corners[0];
        cornerPoint = corners[1];
        topRightPoint = corners[2];

        // The fourth corner is the one not lying on either solid side
        if (pointCount.containsKey(pointA)) {
            if (!pointCount.containsKey(pointB)) {
                pointA = pointB;
            } else if (!pointCount.containsKey(pointC)) {
                pointA = pointC;
            } else {
                pointA = pointD;
            }
        }

        // Transitions along the two remaining sides approximate the module count of each
        // dimension.
        int dimA = transitionsBetween(topRightPoint, pointA).getTransitions();
        int dimC = transitionsBetween(topLeftPoint, pointA).getTransitions();

        // Round odd counts up to even and add the two border modules
        dimA += (dimA & 0x01) == 1 ? 1 : 0;
        dimC += (dimC & 0x01) == 1 ? 1 : 0;
        // Example: 13 transitions become 14, giving nA = 16.
        int nA = dimA + 2;
        int nC = dimC + 2;

        BitMatrix bits;

        // Both ratios must stay below 7:4, checked with integer products to avoid division. With
        // nA=16 and nC=26, 64 < 182 and 104 < 112, so the square branch runs. With nA=12, 104 < 84
        // fails and the rectangular branch runs.
        if ((nA * 4 < nC * 7) && (nC * 4 < nA * 7)) {
            // Roughly square: place the fourth corner using a single module size
            ResultPoint missingAnchor = estimateAlignmentPoint(cornerPoint, topLeftPoint, topRightPoint, pointA, Math.min(nC, nA));

            // Null means neither candidate lay inside the image, so the earlier corner estimate is
            // kept.
            if (missingAnchor != null)
                pointA = missingAnchor;

            // Counts are retaken against the moved corner.
            dimA = transitionsBetween(topRightPoint, pointA).getTransitions();
            dimC = transitionsBetween(topLeftPoint, pointA).getTransitions();
            // Example: counts 15 and 17 give 18; counts 16 and 16 give 17, then 18.
            int widthResolution = Math.max(dimC, dimA) + 1;
            // Make the dimension even
            if ((widthResolution & 0x01) == 1)
                widthResolution++;
            // The sampler's corner parameters are topLeft, topRight, bottomRight, bottomLeft. This
            // argument order makes cornerPoint the second one, and swapping arguments mirrors or
            // rotates the sampled grid.
            bits = sampleGrid(image, topRightPoint, cornerPoint, topLeftPoint, pointA, widthResolution, widthResolution);

        } else {
            // Rectangular: place the fourth corner using separate module sizes per side
            ResultPoint missingAnchor = estimateAlignmentPointXY(cornerPoint, topLeftPoint, topRightPoint, pointA, nA, nC);

            if (missingAnchor != null)
                pointA = missingAnchor;

            // Unlike the square branch, no extra module is added before rounding.
            dimA = transitionsBetween(topRightPoint, pointA).getTransitions();
            dimC = transitionsBetween(topLeftPoint, pointA).getTransitions();

            // Round odd counts up to even
            dimA += (dimA & 0x01) == 1 ? 1 : 0;
            dimC += (dimC & 0x01) == 1 ? 1 : 0;
            bits = sampleGrid(image, topRightPoint, cornerPoint, topLeftPoint, pointA, dimA, dimC);
        }

        // Points are returned in the same order they were given to sampleGrid.
        return new DetectorResult(bits, new ResultPoint[]{topRightPoint, cornerPoint, topLeftPoint, pointA});
    }


    /**
     * Tries to locate a point where the fourth corner would be.
     *
     * @return ResultPoint pointing to the point where the corner would be
     * Returns null if it fails to find a corner.
     */
    private ResultPoint estimateAlignmentPoint(ResultPoint a, ResultPoint b, ResultPoint c, ResultPoint d, int allowance) {
        // Step one module beyond d along the direction c -> d
        float perpendicularToA = (float) distance(a, b) / allowance;
        // Module size is distance(a, b) / allowance; for example, 160 px over 16 modules gives a
        // 10 px step. If c and d round to 0 apart, the float division yields NaN or infinity and
        // isInside rejects the point.
        int lengthOfVerticalA = distance(c, d);
        float dirASubX = d.getX() - c.getX();
        float dirASubY = (d.getY() - c.getY()) / lengthOfVerticalA;
        float eX = d.getX() + (dirASubX / lengthOfVerticalA * perpendicularToA);
        float eY = d.getY() + (dirASubY * perpendicularToA);
        ResultPoint e = new ResultPoint(eX, eY);

        // Step one module beyond d along the direction b -> d
        float perpendicularToC = (float) distance(a, c) / allowance;
        int lengthOfHorizontalC = distance(b, d);
        float dirCSubX = d.getX() - b.getX();
        float dirCSubY = (d.getY() - b.getY()) / lengthOfHorizontalC;
        float fX = d.getX() + (dirCSubX / lengthOfHorizontalC * perpendicularToC);
        float fY = d.getY() + (dirCSubY * perpendicularToC);
        ResultPoint f = new ResultPoint(fX, fY);

        // Check the points produced are within the image
        boolean ePointIn = isInside(e);
        boolean fPointIn = isInside(f);
        if (ePointIn && fPointIn) {
            // Prefer the point whose two sides have the more similar transition counts
            Transition et = transitionsBetween(c, e);
            Transition et2 = transitionsBetween(b, e);
            Transition ft = transitionsBetween(c, f);
            Transition ft2 = transitionsBetween(b, f);
            int errE = Math.abs(et.getTransitions() - et2.getTransitions());
            int errF = Math.abs(ft.getTransitions() - ft2.getTransitions());
            // On equal error, e is preferred.
            if (errE <= errF)
                return e;
            else
                return f;
        } else if (ePointIn)
            return e;
        else if (fPointIn)
            return f;
        // Reached only when neither candidate lies inside the image.
        return null;
    }

    /**
     * Same as estimateAlignmentPoint, but each direction has its own module count: allowanceX
     * scales the step from distance(a, b), and allowanceY scales the step from distance(a, c).
     */
    private ResultPoint estimateAlignmentPointXY(ResultPoint a, ResultPoint b, ResultPoint c, ResultPoint d, int allowanceX, int allowanceY) {
        // Step one module beyond d along the direction c -> d
        float perpendicularToA = (float) distance(a, b) / (float) allowanceX;
        int lengthOfVerticalA = distance(c, d);
        float dirASubX = d.getX() - c.getX();
        float dirASubY = (d.getY() - c.getY()) / lengthOfVerticalA;
        float eX = d.getX() + (dirASubX / lengthOfVerticalA * perpendicularToA);
        float eY = d.getY() + (dirASubY * perpendicularToA);
        ResultPoint e = new ResultPoint(eX, eY);

        // Step one module beyond d along the direction b -> d
        float perpendicularToC = (float) distance(a, c) / (float) allowanceY;
        int lengthOfHorizontalC = distance(b, d);
        float dirCSubX = d.getX() - b.getX();
        float dirCSubY = (d.getY() - b.getY()) / lengthOfHorizontalC;
        float fX = d.getX() + (dirCSubX / lengthOfHorizontalC * perpendicularToC);
        float fY = d.getY() + (dirCSubY * perpendicularToC);
        ResultPoint f = new ResultPoint(fX, fY);

        // Check the points produced are within the image
        boolean ePointIn = isInside(e);
        boolean fPointIn = isInside(f);
        if (ePointIn && fPointIn) {
            // Prefer the point whose transition counts are closest to the expected dimensions
            Transition et = transitionsBetween(c, e);
            Transition et2 = transitionsBetween(b, e);
            Transition ft = transitionsBetween(c, f);
            Transition ft2 = transitionsBetween(b, f);

            int dimEC = et.getTransitions();
            int dimEB = et2.getTransitions();
            int dimFC = ft.getTransitions();
            int dimFB = ft2.getTransitions();

            // Error is the total difference from the expected counts. For example, expected 16 and
            // 26 with measured 15 and 27 gives 2. Ties prefer e.
            int errE = Math.abs(allowanceX - dimEC) + Math.abs(allowanceY - dimEB);
            int errF = Math.abs(allowanceX - dimFC) + Math.abs(allowanceY - dimFB);
            if (errE <= errF)
                return e;
            else
                return f;
        } else if (ePointIn)
            return e;
        else if (fPointIn)
            return f;
        return null;
    }

    /**
     * Find the rounded distance between two points.
     *
     * @param a the first point
     * @param b the second point
     * @return the distance between the two points
     */
    private static int distance(ResultPoint a, ResultPoint b) {
        // Rounds to the nearest integer, so points under half a pixel apart give 0.
        return MathUtils.round(ResultPoint.distance(a, b));
    }

    private static void incrementCount(Map<ResultPoint, Integer> pointCount, ResultPoint p) {
        Integer count = pointCount.get(p);
        pointCount.put(p, count == null ? 1 : 1 + count);
    }

    /**
     * NaN coordinates fail every comparison, so such points count as outside.
     */
    private boolean isInside(ResultPoint p) {
        return p.getX() >= 0 && p.getX() < image.getWidth() && p.getY() > 0 && p.getY() < image.getHeight();
    }

    /**
     * Maps module centres, 0.5 to dimension - 0.5 on each axis, onto the four image points. For
     * dimensionX 18, the x centres run from 0.5 to 17.5.
     */
    private static BitMatrix sampleGrid(BitMatrix image,
                                        ResultPoint topLeft,
                                        ResultPoint topRight,
                                        ResultPoint bottomRight,
                                        ResultPoint bottomLeft,
                                        int dimensionX,
                                        int dimensionY) throws NotFoundException {

        GridSampler sampler = GridSampler.getInstance();

        return sampler.sampleGrid(image, dimensionX, dimensionY,
                // Centre points
                0.5f,
                0.5f,
                dimensionX - 0.5f,
                0.5f,
                dimensionX - 0.5f,
                dimensionY - 0.5f,
                0.5f,
                dimensionY - 0.5f,
                topLeft.getX(),
                topLeft.getY(),
                bottomLeft.getX(),
                bottomLeft.getY(),
                bottomRight.getX(),
                bottomRight.getY(),
                topRight.getX(),
                topRight.getY());
    }

    /**
     * Counts black/white transitions along the line between two points (Bresenham walk).
     */
    private Transition transitionsBetween(ResultPoint from, ResultPoint to) {
        // Coordinates are truncated toward zero to whole pixels.
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // On steep lines x and y are swapped, so the loop always steps along the longer axis, one
        // pixel per iteration.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // Starting at -dx/2 centres the rounding of the minor-axis steps.
        int error = -dx / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        // The loop re-reads the start pixel first, so it never counts as a transition.
        boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        // The end pixel itself is never sampled, and equal start and end yield 0.
        for (int x = fromX, y = fromY; x != toX; x += xstep) {

            boolean isBlack = image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }

            error += dy;
            if (error > 0) {
                // Stops the minor axis from stepping past its target.
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return new Transition(from, to, transitions);
    }

    /**
     * Orders by {@link Transition#getTransitions()} in ascending order.
     */
    private static final class DistanceComparator implements Serializable, Comparator<Transition> {
        @Override
        public int compare(Transition o1, Transition o2) {
            // Counts are never negative, so the subtraction cannot overflow.
            return o1.getTransitions() - o2.getTransitions();
        }
    }

    /**
     * Two points and the number of black/white transitions between them.
     */
    private static final class Transition {

        /**
         * From and to are the very objects passed in, which the corner counting in detect relies
         * on.
         */
        private final ResultPoint from;
        private final ResultPoint to;
        private final int transitions;

        ResultPoint getFrom() {
            return from;
        }

        ResultPoint getTo() {
            return to;
        }

        int getTransitions() {
            return transitions;
        }

        @Override
        public String toString() {
            return from + "/" + to + '/' + transitions;
        }

        private Transition(ResultPoint from, ResultPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }
    }

}
