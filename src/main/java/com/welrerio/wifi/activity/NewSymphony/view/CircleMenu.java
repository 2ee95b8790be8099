/*
 * Draws a curved selector with an outer ring of labels, an inner ring of liked labels, an AUTO
 * toggle and a like button, and reports the selection to a ControlListener. onSizeChanged derives
 * the circle, the degrees per item and every anchor point from the view size. onTouch hit-tests
 * the first event of a gesture and keeps sending the rest to the same handler through touchState.
 * Handlers and self-reposting Runnables change rotation offsets and selected indices, and onDraw
 * renders them by rotating the canvas. onDraw reports a selection only once nothing is moving.
 */
package com.welrerio.wifi.activity.NewSymphony.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welrerio.wifi.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;

public class CircleMenu extends View implements View.OnTouchListener {
    /**
     * Geometry of the AUTO label, filled in by onSizeChanged: baseline y, measured width, left x,
     * top of the font box and font height; hitAutoText builds its tap rectangle from these.
     */
    private float autoTextY;
    private float autoTextWidth;
    private float autoTextX;
    private float autoTextTop;
    private float autoTextHeight;
    /**
     * Like icons scaled to the dial radius in loadLikeBitmaps; hitLikeButton reads likedBitmap's
     * size, so touches expect a layout to have happened.
     */
    private Bitmap likedBitmap;
    private Bitmap unlikedBitmap;
    private float likeX;
    private float likeY;
    private float centerX;
    /**
     * Minimum release speed, in degrees per second, for the big ring to fling; slower releases
     * only snap to the nearest item.
     */
    private float flingThreshold;
    /**
     * True between ACTION_DOWN and ACTION_UP on either ring; onDraw withholds selection callbacks
     * while it is set.
     */
    private boolean touching;
    /**
     * True while a FlingTask is moving the big ring; it blocks AUTO, like and small-ring touches.
     */
    private boolean animating;
    private long touchTime;
    /**
     * Set true by drags and programmatic changes and false by animation steps and taps; onDraw
     * reports a selection only when it is false.
     */
    private boolean refreshing;
    private boolean autoEnabled;
    /**
     * Anchor for every big-ring label; each label is drawn here after the canvas is rotated about
     * center.
     */
    private float bigTextX;
    private float bigTextY;
    /**
     * Small-ring labels more than this many indices from the selection are not drawn.
     */
    private int smallVisibleCount;
    private ControlListener listener;
    /**
     * Zero means not computed yet; see getRealHeight.
     */
    private int cachedRealHeight;
    private int selectedTextSize;
    private int normalTextSize;
    private BigAutoTask bigAutoTask;
    private SmallAutoTask smallAutoTask;
    /**
     * Centre of the circle through three points of the view edge; in a typical layout it lies
     * above the view, so only the bottom arc is on screen.
     */
    private Point center;
    private Paint ringPaint;
    private Paint autoPaint;
    private Paint selectedPaint;
    private Paint textPaint;
    private Bitmap dialBitmap;
    private ArrayList<String> bigItems;
    /**
     * Big-ring rotation in degrees; item i is centred when it equals i * bigAngleStep, and it
     * stays within bigMinOffset..bigMaxOffset by wrapping.
     */
    private float bigOffset;
    private FlingTask flingTask;
    private boolean snapping;
    /**
     * True clamps the small ring at its first and last labels; false lets it wrap. setAuto clears
     * it while auto runs on the small ring.
     */
    private boolean smallLimited;
    /**
     * Region that owns the current gesture; it returns to IDLE on ACTION_UP so the next
     * ACTION_DOWN is hit-tested again.
     */
    private MenuState touchState;
    /**
     * Region of the last gesture; it decides which listener callback onDraw fires and whether
     * setAuto restores saved positions.
     */
    private MenuState mode;
    private float radius;
    /**
     * Degrees the view width subtends at the centre; bigAngleStep is an eleventh of it.
     */
    private float totalAngle;
    private float bigAngleStep;
    /**
     * Computed in onDraw and read by onLikeTouch to decide between removing and adding.
     */
    private boolean currentLiked;
    /**
     * Positions captured when auto starts and restored when auto is switched off from the AUTO
     * label.
     */
    private float savedBigOffset;
    private int savedBigIndex;
    private float savedSmallOffset;
    private int savedSmallIndex;
    /**
     * Half a step beyond the first and last items, so a wrap happens midway between the last and
     * first labels.
     */
    private float bigMinOffset;
    private float bigMaxOffset;
    /**
     * Touches farther than this from center belong to the big ring.
     */
    private float smallRadius;
    private int bigSelectedIndex;
    private float smallOffset;
    private float smallMaxOffset;
    private float smallMinOffset;
    private float smallTextX;
    private float smallTextY;
    private float smallSpacing;
    private SmallSnapTask smallSnapTask;
    /**
     * Ring the user last worked with; it picks the highlighted ring, the ring AUTO rotates and
     * what the like button removes.
     */
    private MenuState displayMode;
    private int smallSelectedIndex;
    private ArrayList<String> smallItems;
    private Rect clipRect;
    /**
     * Previous touch point, used to turn each move into an angle delta about center.
     */
    private float lastX;
    private float lastY;
    /**
     * Sum of all angle deltas of the current big-ring drag, in degrees, used for the release
     * velocity.
     */
    private float totalDelta;
    public interface ControlListener {
        /**
         * Receives a 1-based index for the big ring, or the integer value of a small-ring label.
         */
        void onItemSelected(int index);

        /**
         * Receives the new auto state and whether it applies to the big ring.
         */
        void onAutoChanged(boolean enabled, boolean big);

        void onLikeChanged(ArrayList items, ArrayList likes);
    }
    /**
     * Used for touchState, mode and displayMode: IDLE means no gesture, and the others name the
     * region being touched.
     */
    private enum MenuState {
        IDLE, BIG, SMALL, AUTO, LIKE
    }
    /**
     * Turns the big ring by 0.25 degrees every 10 ms, about 25 degrees per second, and reposts
     * itself until setAuto removes it.
     */
    private class BigAutoTask implements Runnable {
        BigAutoTask() {
        }

        public void run() {
            bigOffset += 0.25f;
            if (bigOffset < bigMinOffset) {
                bigOffset = bigMaxOffset - (bigOffset - bigMinOffset);
                bigSelectedIndex = bigItems.size() - 1;
            } else if (bigOffset > bigMaxOffset) {
                bigOffset = bigMinOffset + bigOffset - bigMaxOffset;
                bigSelectedIndex = 0;
            } else
                bigSelectedIndex = getSelectedItemByAngle();
            setRefreshing(false);
            postDelayed(this, 10);
        }
    }
    /**
     * Moves the big ring after a release, in two phases. While |velocity| is at least 20 it moves
     * velocity/60 degrees per tick and divides velocity by 1.0666. After that it walks 0.25
     * degrees per tick to the selected item and lands on it exactly.
     */
    private class FlingTask implements Runnable {
        private float targetAngle;
        private float velocity;
        FlingTask(float velocity) {
            this.velocity = velocity;
        }

        public void run() {
            if (Math.abs(velocity) < 20.0f) {
                // The snap phase aims at the index chosen during the move or fling; it does not
                // recompute bigSelectedIndex.
                targetAngle = bigSelectedIndex * bigAngleStep;
                if (Math.abs(targetAngle - bigOffset) > 0.25f) {
                    animating = true;
                    bigOffset = (targetAngle - bigOffset) > 0.0f ? bigOffset + 0.25f : bigOffset - 0.25f;
                    setRefreshing(false);
                    postDelayed(this, 10);
                } else {
                    animating = false;
                    bigOffset = targetAngle;
                    setRefreshing(false);
                }
            } else {
                // Example: 600 deg/s moves 10 degrees on the first tick and drops below 20 after
                // about 53 ticks, covering about 155 degrees in total.
                animating = true;
                bigOffset += velocity / 60.0f;
                if (bigOffset < bigMinOffset) {
                    bigOffset = bigMaxOffset - (bigOffset - bigMinOffset);
                    bigSelectedIndex = bigItems.size() - 1;
                } else if (bigOffset > bigMaxOffset) {
                    bigOffset = bigMinOffset + bigOffset - bigMaxOffset;
                    bigSelectedIndex = 0;
                } else
                    bigSelectedIndex = getSelectedItemByAngle();
                velocity /= 1.0666f;
                setRefreshing(false);
                postDelayed(this, 10);
            }
        }
    }

    /**
     * Auto rotation for the small ring, 0.375 degrees per 10 ms. It wraps because setAuto made
     * smallLimited false, widening the bounds by half a spacing.
     */
    private class SmallAutoTask implements Runnable {
        SmallAutoTask() {
        }

        public void run() {
            smallOffset += 0.375f;
            if (smallOffset < smallMinOffset) {
                smallOffset = smallMaxOffset - (smallOffset - smallMinOffset);
                smallSelectedIndex = smallItems.size() - 1;
            } else if (smallOffset > smallMaxOffset) {
                smallOffset = smallMinOffset + smallOffset - smallMaxOffset;
                smallSelectedIndex = 0;
            } else
                smallSelectedIndex = getSmallSelectedItemByAngle();
            setRefreshing(false);
            postDelayed(this, 10);
        }
    }

    /**
     * Moves the small ring 1 degree per 10 ms toward smallSelectedIndex * smallSpacing, then lands
     * on it exactly and clears snapping.
     */
    private class SmallSnapTask implements Runnable {
        private float snapTarget;

        SmallSnapTask() {
        }

        public void run() {
            snapTarget = smallSelectedIndex * smallSpacing;
            if (Math.abs(snapTarget - smallOffset) > 1.0F) {
                snapping = true;
                smallOffset = (snapTarget - smallOffset) > 0.0f ? smallOffset + 1.0f : smallOffset - 1.0f;
                setRefreshing(false);
                postDelayed(this, 10);
            } else {
                snapping = false;
                smallOffset = snapTarget;
                setRefreshing(false);
            }
        }
    }

    /**
     * Only sets the starting state; every geometry value stays zero until onSizeChanged. The view
     * registers itself as its own touch listener.
     */
    public CircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        smallSelectedIndex = 0;
        touchTime = 0L;
        flingThreshold = 300.0f;
        refreshing = false;
        animating = false;
        listener = null;
        autoEnabled = false;
        cachedRealHeight = 0;
        touching = false;
        lastX = 0.0f;
        lastY = 0.0f;
        totalDelta = 0.0f;
        displayMode = MenuState.BIG;
        smallVisibleCount = 7;
        bigAutoTask = new BigAutoTask();
        smallAutoTask = new SmallAutoTask();
        center = new Point();
        ringPaint = new Paint();
        autoPaint = new Paint();
        selectedPaint = new Paint();
        textPaint = new Paint();
        dialBitmap = null;
        bigItems = new ArrayList<>();
        bigOffset = 0.0f;
        snapping = false;
        smallLimited = true;
        mode = touchState = MenuState.IDLE;
        smallItems = new ArrayList<>();
        smallOffset = 0.0f;
        smallSnapTask = new SmallSnapTask();
        bigSelectedIndex = 0;
        setOnTouchListener(this);
    }

    /**
     * Same starting state as the two-argument constructor.
     */
    public CircleMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        smallSelectedIndex = 0;
        touchTime = 0L;
        flingThreshold = 300.0f;
        refreshing = false;
        animating = false;
        listener = null;
        autoEnabled = false;
        cachedRealHeight = 0;
        touching = false;
        lastX = 0.0f;
        lastY = 0.0f;
        totalDelta = 0.0f;
        displayMode = MenuState.BIG;
        smallVisibleCount = 7;
        bigAutoTask = new BigAutoTask();
        smallAutoTask = new SmallAutoTask();
        center = new Point();
        ringPaint = new Paint();
        autoPaint = new Paint();
        selectedPaint = new Paint();
        textPaint = new Paint();
        dialBitmap = null;
        bigItems = new ArrayList<>();
        bigOffset = 0.0f;
        snapping = false;
        smallLimited = true;
        mode = touchState = MenuState.IDLE;
        smallItems = new ArrayList<>();
        smallOffset = 0.0f;
        smallSnapTask = new SmallSnapTask();
        bigSelectedIndex = 0;
        setOnTouchListener(this);
    }

    /**
     * Called from onSizeChanged, so the dp sizes are converted once per layout, and it must run
     * before the AUTO label is measured.
     */
    private void initPaints() {    //initial some overall configuration for paint
        ringPaint.setAntiAlias(true);
        selectedTextSize = dpToPx(20.0F);
        selectedPaint.setTextSize(selectedTextSize);    // set text size(size of the selected item)
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setColor(-1);
        selectedPaint.setAntiAlias(true);
        Typeface bold = Typeface.create(Typeface.SANS_SERIF, 1);
        selectedPaint.setTypeface(bold);
        autoPaint.setTextSize(dpToPx(25.0F));    //set text size(size of word "auto")
        autoPaint.setTextAlign(Paint.Align.CENTER);
        autoPaint.setColor(-7829368);
        autoPaint.setAntiAlias(true);
        autoPaint.setTypeface(bold);
        normalTextSize = dpToPx(16.0F);
        textPaint.setTextSize(normalTextSize);    //(set the size of items except the one selected
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(-7829368);
        textPaint.setAntiAlias(true);
    }

    /**
     * Always invalidates; the flag only controls whether the next onDraw may report a selection.
     */
    private void setRefreshing(boolean flag) {
        refreshing = flag;
        invalidate();
    }

    /**
     * True inside a box reaching 20 dp past each side of the AUTO label, from the top of its font
     * box to 15 dp below its baseline.
     */
    private boolean hitAutoText(float x, float y) {    // click region
        return !(x < autoTextX - (float) dpToPx(20F) || x > (autoTextX + autoTextWidth) + (float) dpToPx(20F) || y < autoTextTop || y > autoTextY + (float) dpToPx(15F));
    }

    /**
     * The empty checks also keep bigItems.get from running on an empty list.
     */
    private boolean isCurrentLiked() {
        if (smallItems == null || smallItems.size() <= 0 || bigItems == null || bigItems.size() <= 0) {
            return false;
        } else {
            return smallItems.contains(bigItems.get(bigSelectedIndex));
        }
    }

    /**
     * The vertical range starts just below the bottom of the AUTO box (strictly greater), so the
     * two regions never share a point; it ends 8 dp under the icon.
     */
    private boolean hitLikeButton(float x, float y) {
        return !(x < (likeX - (float) dpToPx(20F)) || x > ((likeX + (float) likedBitmap.getWidth()) + (float) dpToPx(20F))
                || y <= (autoTextY + (float) dpToPx(15F))
                || y > (likeY + (float) likedBitmap.getHeight()) + (float) dpToPx(8F));
    }

    /**
     * Ignored while the big ring flings or the small ring snaps. ACTION_DOWN claims the gesture,
     * and ACTION_UP toggles only if the finger is still on the label, so sliding off cancels.
     */
    private boolean onAutoTouch(MotionEvent event) {
        if (animating || snapping) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Setting mode to AUTO is what lets setAuto restore the saved positions when this
                // tap turns auto off.
                mode = touchState = MenuState.AUTO;
                return true;
            case MotionEvent.ACTION_UP:
                touchState = MenuState.IDLE;
                if (hitAutoText(event.getX(), event.getY())) {
                    setAuto(!autoEnabled);
                    setRefreshing(false);
                    if (listener != null) {
                        listener.onAutoChanged(autoEnabled, displayMode == MenuState.BIG);
                    }
                }
        }
        return true;
    }

    /**
     * Each event switches auto off first. The handler declines when there are no items or while
     * the small ring is snapping.
     */
    private boolean onBigTouch(MotionEvent event) {
        setAuto(false);
        if (bigItems.size() <= 0 || snapping) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {

            // Claims the gesture, makes the big ring active and starts timing. A running fling is
            // stopped so the finger catches the ring.
            case MotionEvent.ACTION_DOWN: {
                lastX = x;
                lastY = y;
                displayMode = touchState = mode = MenuState.BIG;
                touchTime = System.currentTimeMillis();
                totalDelta = 0.0F;
                touching = true;
                if (animating) {
                    removeCallbacks(flingTask);
                    animating = false;
                }
                break;
            }

            // Velocity is degrees per second: 40 degrees dragged in 100 ms gives 400, which is at
            // or above 300, so it flings; 20 degrees in 100 ms gives 200 and only snaps.
            case MotionEvent.ACTION_UP: {
                touching = false;
                touchState = MenuState.IDLE;
                float velocity = (totalDelta * (float) 1000)
                        / (float) (System.currentTimeMillis() - touchTime);    //speed
                if (Math.abs(velocity) >= flingThreshold && !animating) {
                    flingTask = new FlingTask(velocity);
                    post(flingTask);
                } else if (Math.abs(velocity) < flingThreshold) {
                    flingTask = new FlingTask(0.0f);
                    post(flingTask);
                }
                break;
            }

            // The move delta is the change in the finger's angle about center. Crossing either
            // bound wraps the offset and pins the index to the first or last item.
            case MotionEvent.ACTION_MOVE: {
                float angleA = angleOfPoint(lastX, lastY);    //previous touch point
                float angleB = angleOfPoint(x, y);      //now touched point
                if (angleB + bigOffset - angleA < bigMinOffset) {
                    bigOffset = bigMaxOffset - (angleB + bigOffset - angleA - bigMinOffset);
                    bigSelectedIndex = bigItems.size() - 1;
                } else if (angleB + bigOffset - angleA >= bigMaxOffset) {
                    bigOffset = bigMinOffset + (angleB + bigOffset - angleA) - bigMaxOffset;
                    bigSelectedIndex = 0;
                } else {
                    bigOffset += angleB - angleA;
                    bigSelectedIndex = getSelectedItemByAngle();
                }
                // The raw delta is added even when the offset wraps, so the velocity follows the
                // finger and not the jump.
                totalDelta = totalDelta + (angleB - angleA);
                setRefreshing(true);
                lastX = x;
                lastY = y;
                break;
            }
        }
        return true;
    }

    /**
     * A tap that ends on the button toggles whether the current label is in smallItems; a touch
     * that slides off changes nothing.
     */
    private boolean onLikeTouch(MotionEvent motionevent) {
        setAuto(false);
        if (!animating && !snapping) {
            String s;
            switch (motionevent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mode = touchState = MenuState.LIKE;
                    return true;
                case MotionEvent.ACTION_UP:
                    touchState = MenuState.IDLE;
                    if (hitLikeButton(motionevent.getX(), motionevent.getY())) {
                        // Removes the selected big label, or the selected small label when the
                        // small ring is active. If the small selection sits on the last slot, it
                        // first steps back one (or stays 0 for a single item) so it still points
                        // at a label after removal.
                        if (currentLiked) {    //true then we want to remove it
                            if (displayMode == MenuState.BIG) {
                                s = (String) bigItems.get(bigSelectedIndex);
                            } else {
                                s = (String) smallItems.get(smallSelectedIndex);
                            }
                            if (smallSelectedIndex == smallItems.size() - 1) {    //if it's the last item in the list
                                if (smallItems.size() == 1) {
                                    smallSelectedIndex = 0;
                                } else {
                                    smallSelectedIndex--;
                                }
                            }
                            smallOffset = smallSelectedIndex * smallSpacing;
                            smallItems.remove(s);
                        } else {    //we want to add it to the liked list
                            s = (String) bigItems.get(bigSelectedIndex);
                            smallItems.add(s);
                            // keep the liked items in numeric order
                            Collections.sort(smallItems, (o1, o2) -> {
                                return Integer.parseInt(o1) - Integer.parseInt(o2);
                            });
                            smallSelectedIndex = smallItems.indexOf(s);
                            smallOffset = smallSelectedIndex * smallSpacing;
                        }
                        // This bound has no half-step margin, unlike the one set in
                        // setSmallMenuItems.
                        smallMaxOffset = (smallItems.size() - 1) * smallSpacing;
                        setRefreshing(false);
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Declines an empty small ring and any touch during a big-ring fling.
     */
    private boolean onSmallTouch(MotionEvent motionevent) {
        setAuto(false);
        if (smallItems == null || smallItems.size() <= 0 || animating) {
            return false;
        }
        float x = motionevent.getX();
        float y = motionevent.getY();
        switch (motionevent.getAction()) {
            // Claims the gesture for the small ring and stops any snap in progress.
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                displayMode = touchState = mode = MenuState.SMALL;
                touching = true;
                if (snapping) {
                    removeCallbacks(smallSnapTask);
                    snapping = false;
                }
                break;
            // The small ring has no fling; each release starts a fresh snap to the nearest label.
            case MotionEvent.ACTION_UP:
                touching = false;
                touchState = MenuState.IDLE;
                smallSnapTask = new SmallSnapTask();
                post(smallSnapTask);
                break;
            // With smallLimited the offset is clamped at the ends; without it the offset wraps
            // like the big ring.
            case MotionEvent.ACTION_MOVE:
                float previousAngle = angleOfPoint(lastX, lastY);
                float currentAngle = angleOfPoint(x, y);
                if (currentAngle + smallOffset - previousAngle < smallMinOffset) {
                    if (smallLimited) {
                        smallOffset = smallMinOffset;
                        smallSelectedIndex = 0;
                    } else {
                        smallOffset = smallMaxOffset - (currentAngle + smallOffset - previousAngle - smallMinOffset);
                        smallSelectedIndex = smallItems.size() - 1;
                    }
                } else if (currentAngle + smallOffset - previousAngle > smallMaxOffset) {
                    if (smallLimited) {
                        smallOffset = smallMaxOffset;
                        smallSelectedIndex = smallItems.size() - 1;
                    } else {
                        smallOffset = smallMinOffset + (currentAngle + smallOffset - previousAngle) - smallMaxOffset;
                        smallSelectedIndex = 0;
                    }
                } else {
                    smallOffset = smallOffset + (currentAngle - previousAngle);
                    smallSelectedIndex = getSmallSelectedItemByAngle();
                }
                setRefreshing(true);
                lastX = x;
                lastY = y;
                break;
        }
        return true;
    }

    /**
     * Parent width * 646 / 1080, capped at the view's own height, and cached once it is non-zero.
     * A 1080 px wide parent gives 646; in a 500 px tall view it gives 500. The parent must be a
     * ViewGroup.
     */
    private int getRealHeight() {
        if (cachedRealHeight == 0) {
            cachedRealHeight = ((ViewGroup) getParent()).getWidth() * 646 / 1080;
            if (getHeight() <= cachedRealHeight) {
                cachedRealHeight = getHeight();
            }
        }
        return cachedRealHeight;
    }

    /**
     * Rounds bigOffset / bigAngleStep to the nearest index, with ties going down. With a step of
     * 8, an offset of 13 gives 1 with remainder 5 > 4, so 2. An offset of -3 truncates to 0.
     */
    private int getSelectedItemByAngle() {
        int i = (int) (bigOffset / bigAngleStep);
        if (bigOffset % bigAngleStep > bigAngleStep / 2.0F) {
            return i + 1;
        } else {
            return i;
        }
    }

    /**
     * Same rounding as getSelectedItemByAngle, applied with the small ring's spacing.
     */
    private int getSmallSelectedItemByAngle() {
        int i = (int) (smallOffset / smallSpacing);
        float remainder = smallOffset % smallSpacing;
        float half = smallSpacing / 2.0F;
        if (remainder > half) {
            return i + 1;
        } else {
            return i;
        }
    }

    /**
     * Limited bounds are exactly 0 to (n-1) * spacing. Unlimited bounds add half a spacing at each
     * end, so wrapping happens between the last and first labels.
     */
    private void setSmallLimited(boolean limited) {
        smallLimited = limited;
        if (smallLimited) {
            smallMaxOffset = (smallItems.size() - 1) * smallSpacing;

            smallMinOffset = 0.0f;
        } else {
            smallMaxOffset = (smallItems.size() - 1) * smallSpacing + smallSpacing / 2.0F;
            smallMinOffset = -smallSpacing / 2.0F;
        }
    }

    // circumcenter and radius of the circle through the three points
    private void computeArcRadius(Point point0, Point point1, Point point2) {
        // Each pair of points yields the line of equal distance from both; the two lines meet at
        // the centre. Integer arithmetic truncates the result.
        int x0 = point0.x;
        int y0 = point0.y;
        int x1 = point1.x;
        int y1 = point1.y;
        int x2 = point2.x;
        int y2 = point2.y;
        int C1 = (x1 - x0) * 2;
        int C2 = (y1 - y0) * 2;
        int C0 = x1 * x1 - x0 * x0 + y1 * y1 - y0 * y0;
        int D1 = (x2 - x1) * 2;
        int D2 = (y2 - y1) * 2;
        int D0 = x2 * x2 - x1 * x1 + y2 * y2 - y1 * y1;
        // Example with the view points (0,430), (540,646), (1080,430): the centre is (540,-137)
        // and the radius is sqrt(540^2 + 567^2) = 783.
        center.x = (C0 * D2 - D0 * C2) / (C1 * D2 - C2 * D1);
        center.y = (D1 * C0 - D0 * C1) / (C2 * D1 - D2 * C1);
        radius = (float) Math.sqrt(
                (center.x - x0) * (center.x - x0) + (center.y - y0) * (center.y - y0));
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 3 is 60.5, stored as 60.
     */
    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5F);
    }

    /**
     * Direction of the line from center to the point, in degrees folded into 0..180, so only
     * differences between two calls are meaningful. A point straight below center gives 90.
     */
    private float angleOfPoint(float px, float py) {
        double angle;
        angle = Math.toDegrees(Math.atan((py - center.y) / (double) (px - center.x)) - Math.atan(0.0D));
        if (angle < 0.0D) {
            angle += 180D;
        }
        return (float) angle;
    }

    /**
     * Scales both icons to radius * 8 / 60 px per side, about 104 px for a radius of 783.
     * computeArcRadius must run first.
     */
    private void loadLikeBitmaps() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.likedIcon);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleRadius = radius;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRadius * 8.0F / 60.0F / (float) width, scaleRadius * 8.0F / 60.0F / (float) height);
        likedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.unlikedIcon);
        unlikedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Returns the field itself, the same list that like taps edit.
     */
    public ArrayList<String> getSmallItems() {
        return smallItems;
    }

    /**
     * Draws the dial, the AUTO label and the like icon, then the two rings by rotating the canvas
     * about center, then fires the listener callback that matches mode.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(dialBitmap, center.x - radius, center.y - radius, ringPaint);    //draw  the background
        autoPaint.setColor(autoEnabled ? -1 : -7829368);  //draw auto color
        canvas.drawText("AUTO", centerX, autoTextY, autoPaint);
        if (displayMode == MenuState.BIG) {
            // On the big ring the icon shows whether the selected label is liked; on the small
            // ring every label is liked, so it only needs a non-empty list.
            currentLiked = isCurrentLiked();
        } else {
            currentLiked = smallItems.size() > 0;
        }
        canvas.drawBitmap(currentLiked ? likedBitmap : unlikedBitmap, likeX, likeY, ringPaint);
        //draw the items of the big circle
        float angleCount = 0.0f;
        // Rotating by bigOffset puts item 0 in place and each later item is rotated back one step.
        // Only items within 8 of the selection are drawn, and angleCount records the total
        // rotation so it can be undone.
        if (bigItems != null && bigItems.size() > 0) {

            float bigOffsetDegree = bigOffset - angleCount;
            canvas.rotate(bigOffsetDegree, center.x, center.y);
            angleCount = angleCount + bigOffsetDegree;
            for (int i = 0; i < bigItems.size(); i++) {
                if (i != 0) {
                    canvas.rotate(-bigAngleStep, center.x, center.y);
                    angleCount = angleCount - bigAngleStep;
                }

                if (Math.abs(i - bigSelectedIndex) < 8) {
                    canvas.drawText((String) bigItems.get(i), bigTextX, bigTextY,
                            (i == bigSelectedIndex && displayMode == MenuState.BIG) ? selectedPaint : textPaint);
                }
            }
            // Near the start, the last items are drawn again on the other side so the ring looks
            // continuous. With index 2, the last 6 items are drawn at +1 to +6 steps.
            if (bigSelectedIndex - 8 < 0) {
                canvas.rotate(bigOffset - angleCount, center.x, center.y);
                angleCount += bigOffset - angleCount;

                for (int j = 0; j < Math.abs(bigSelectedIndex - 8); j++) {
                    canvas.rotate(bigAngleStep, center.x, center.y);
                    angleCount += bigAngleStep;
                    canvas.drawText((String) bigItems.get(bigItems.size() - 1 - j % bigItems.size()), bigTextX, bigTextY, textPaint);
                }
            } else if (bigItems.size() - 1 - bigSelectedIndex < 8) {
                for (int j = 0; j < Math.abs(bigItems.size() - 1 - bigSelectedIndex - 8); j++) {
                    canvas.rotate(-bigAngleStep, center.x, center.y);
                    angleCount -= bigAngleStep;
                    canvas.drawText((String) bigItems.get(j), bigTextX, bigTextY, textPaint);
                }
            }
        }
        //draw the liked items on the small circle
        if (smallItems != null && smallItems.size() > 0) {
            // Undoes the big-ring rotation, then clips to the band below a quarter of the height
            // before placing the small ring.
            canvas.rotate(-angleCount, center.x, center.y);
            canvas.clipRect(clipRect);                  //reset  then rotate to small initial position
            float smallTotalShift = smallOffset - 0F;
            canvas.rotate(smallTotalShift, center.x, center.y);
            float smallTotalShift2 = smallOffset - 0F + 0.0F;
            for (int j = 0; j < smallItems.size(); j++) {
                if (j != 0) {
                    canvas.rotate(-smallSpacing, center.x, center.y);
                    smallTotalShift2 = smallTotalShift2 - smallSpacing;
                }
                if (Math.abs(j - smallSelectedIndex) < smallVisibleCount) {
                    //draw the text(name)
                    canvas.drawText((String) smallItems.get(j), smallTextX, smallTextY, (j == smallSelectedIndex && displayMode == MenuState.SMALL) ? ((Paint) (selectedPaint)) : ((Paint) (textPaint)));
                }
            }
            // Copies across the wrap are drawn only while the small ring is unlimited, that is,
            // while auto runs on it.
            if (!smallLimited) {
                if (smallItems.size() - 1 - smallSelectedIndex < smallVisibleCount) {
                    int j2 = Math.abs((smallItems.size() - 1 - smallSelectedIndex) - smallVisibleCount);
                    for (int j3 = 0; j3 < j2; j3++) {
                        canvas.rotate(-smallSpacing, center.x, center.y);
                        smallTotalShift2 = smallTotalShift2 - smallSpacing;
                        canvas.drawText((String) smallItems.get(j3 % smallItems.size()), smallTextX, smallTextY, textPaint);
                    }
                }
                if (smallSelectedIndex < smallVisibleCount) {
                    canvas.rotate(smallOffset - smallTotalShift2, center.x, center.y);
                    int k2 = Math.abs(smallSelectedIndex - smallVisibleCount);
                    for (int k3 = 0; k3 < k2; k3++) {
                        canvas.rotate(smallSpacing, center.x, center.y);
                        canvas.drawText((String) smallItems.get(smallItems.size() - 1 - k3 % smallItems.size()), smallTextX, smallTextY, textPaint);
                    }
                }
            }
        }

        // A 1-based big index is reported on each draw where no fling runs, no finger is down and
        // the last change was not a drag.
        if (mode == MenuState.BIG) {
            //see if animation is over
            if (!animating && !touching && !refreshing) {
                if (listener != null) {
                    listener.onItemSelected(bigSelectedIndex + 1);
                }
                Log.e("angle", "Selected" + (bigSelectedIndex + 1));
            }
        } else if (mode != MenuState.AUTO) {
            // onLikeChanged fires on each draw while the last gesture was a like tap.
            if (mode == MenuState.LIKE) {
                if (listener != null) {
                    listener.onLikeChanged(bigItems, smallItems);
                }
            } else if (mode == MenuState.SMALL && !snapping && !touching && !refreshing && listener != null) {
                // The small ring reports the label's integer value, not its position.
                if (smallItems != null && smallItems.size() > 0) {
                    String s = (String) smallItems.get(smallSelectedIndex);
                    listener.onItemSelected(Integer.parseInt(s));
                    Log.e("angle", "Selected" + Integer.parseInt(s));
                }
            }
        }
    }

    /**
     * The order matters. The circle is computed first, then the dial bitmap and step, then paints,
     * then the AUTO box measured with those paints, then the like icons that likeX needs.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int RealWidth = getWidth();
        int RealHeight = getRealHeight();
        // The three points are the left and right edges at two thirds of the height and the bottom
        // centre, so the bottom of the circle touches the bottom of the view.
        computeArcRadius(new Point(0, RealHeight * 2 / 3), new Point(RealWidth / 2, RealHeight), new Point(RealWidth, RealHeight * 2 / 3));
        //compute the big circle and get the radius
        Bitmap orignalCircle = BitmapFactory.decodeResource(getResources(), ResourceIds.dialBackground);
        //get the bigger circle
        int orignalWidth = orignalCircle.getWidth();
        int orignalHeight = orignalCircle.getHeight();
        float bigcircleDiameter = radius;

        Matrix matrix = new Matrix();
        matrix.postScale(bigcircleDiameter * 2f / (float) orignalWidth, bigcircleDiameter * 2f / (float) orignalHeight);
        dialBitmap = Bitmap.createBitmap(orignalCircle, 0, 0, orignalWidth, orignalHeight, matrix, true);
        // Angle of the chord spanning the width: with width 1080 and radius 783 it is 2 *
        // asin(540/783), about 87.2 degrees, which makes a step about 7.9 degrees.
        totalAngle = (float) Math.toDegrees(2D * Math.asin(((float) RealWidth / 2.0F) / radius));
        bigAngleStep = totalAngle / 11F;
        // The offset is rebuilt from the index so the selection survives a resize.
        bigOffset = bigAngleStep * bigSelectedIndex;
        initPaints();
        bigTextX = (float) getWidth() / 2.0F;
        // Labels sit at 92% of the radius below center, just inside the rim.
        bigTextY = center.y + (radius * 92F) / 100F;
        if (bigItems != null && bigItems.size() > 0) {
            bigMaxOffset = ((bigItems.size() - 1) * bigAngleStep) + bigAngleStep / 2.0F;
            bigMinOffset = -bigAngleStep / 2.0F;
        }
        //place the auto text
        centerX = (float) RealWidth / 2.0F;
        // The AUTO baseline is at a fifth of the height; its top is the baseline minus the full
        // font height.
        autoTextY = RealHeight / 5F;
        Rect rect = new Rect();
        autoPaint.getTextBounds("AUTO", 0, 4, rect);

        autoTextWidth = rect.right - rect.left;
        autoTextX = centerX - autoTextWidth / 2.0F;
        Paint.FontMetricsInt fontmetricsint = autoPaint.getFontMetricsInt();
        autoTextHeight = fontmetricsint.bottom - fontmetricsint.top;
        autoTextTop = autoTextY - autoTextHeight;
        loadLikeBitmaps();
        //place the liked button
        likeX = (float) (getWidth() - likedBitmap.getWidth()) / 2.0F;
        // The like icon is centred horizontally, 25 dp below the AUTO baseline.
        likeY = autoTextY + (float) dpToPx(25F);
        //small circle
        smallRadius = (radius * 31F) / 40F;
        smallTextX = (float) getWidth() / 2.0F;
        smallTextY = center.y + (smallRadius * 92F) / 100F;
        smallSpacing = bigAngleStep * 1.5F;
        if (smallItems != null && smallItems.size() > 0) {
            smallMaxOffset = ((smallItems.size() - 1) * smallSpacing) + smallSpacing / 2.0F;
            smallMinOffset = -smallSpacing / 2.0F;
        }
        // The small ring is clipped to the area between a quarter of the height and the bottom.
        clipRect = new Rect(0, (int) ((float) getRealHeight() * 0.25f), getWidth(), getRealHeight());
    }

    /**
     * With no gesture in progress, the checks run in order: AUTO label, like button, outside
     * smallRadius for the big ring, then the small ring. A touch reaches the small ring only if
     * its squared distance from center exceeds the square of likeY plus the icon height plus 12
     * dp. Any other touch returns false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        if (touchState == MenuState.IDLE) {
            float x = motionevent.getX();
            float y = motionevent.getY();
            if (hitAutoText(x, y)) {
                return onAutoTouch(motionevent);
            }
            if (hitLikeButton(x, y)) {
                return onLikeTouch(motionevent);
            }
            float distanceSquared = (float) (Math.pow(x - center.x, 2D) + Math.pow(y - center.y, 2D));
            if (distanceSquared > smallRadius * smallRadius) {
                return onBigTouch(motionevent);
            }
            if (distanceSquared > Math.pow(likeY + (float) likedBitmap.getHeight() + (float) dpToPx(12F), 2D)) {
                return onSmallTouch(motionevent);
            }
        } else {
            if (touchState == MenuState.AUTO) {
                return onAutoTouch(motionevent);
            }
            if (touchState == MenuState.BIG) {
                return onBigTouch(motionevent);
            }
            if (touchState == MenuState.SMALL) {
                return onSmallTouch(motionevent);
            }
            if (touchState == MenuState.LIKE) {
                return onLikeTouch(motionevent);
            }
        }
        return false;
    }

    /**
     * On the small ring auto needs at least two labels, otherwise it is forced off, and it
     * switches wrapping on while it runs. Turning it off removes both tasks. Saved positions come
     * back only if the last gesture was on the AUTO label, so touching a ring keeps where it
     * stopped.
     */
    public void setAuto(boolean flag) {
        autoEnabled = flag;
        if (displayMode == MenuState.SMALL) {
            if (smallItems.size() > 1) {
                setSmallLimited(!autoEnabled);
            } else {
                autoEnabled = false;
            }
        }
        if (autoEnabled) {
            if (displayMode == MenuState.BIG) {
                savedBigOffset = bigOffset;
                savedBigIndex = bigSelectedIndex;
                post(bigAutoTask);
            } else {
                savedSmallOffset = smallOffset;
                savedSmallIndex = smallSelectedIndex;
                post(smallAutoTask);
            }
        } else {
            removeCallbacks(smallAutoTask);
            removeCallbacks(bigAutoTask);
            if (mode == MenuState.AUTO) {
                if (displayMode == MenuState.BIG) {
                    bigOffset = savedBigOffset;
                    bigSelectedIndex = savedBigIndex;
                } else {
                    smallOffset = savedSmallOffset;
                    smallSelectedIndex = savedSmallIndex;
                }
            }
        }
        setRefreshing(true);
    }

    /**
     * Stores the list as given. Before the first layout bigAngleStep is 0, so these bounds are 0
     * until onSizeChanged recomputes them.
     */
    public void setMenuItems(ArrayList<String> arraylist) {
        bigItems = arraylist;
        bigMaxOffset = ((bigItems.size() - 1) * bigAngleStep) + bigAngleStep / 2.0F;
        bigMinOffset = -bigAngleStep / 2.0F;
        setRefreshing(true);
    }

    public void setOnControlListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range indices are ignored; the offset jumps to the item at once, with no animation.
     */
    public void setSelectedItem(int i) {
        if (i >= 0 && i <= bigItems.size() - 1) {
            bigSelectedIndex = i;
            bigOffset = i * bigAngleStep;
            setRefreshing(true);
        }
    }

    /**
     * A null or empty list is ignored and the previous list stays.
     */
    public void setSmallMenuItems(ArrayList<String> arraylist) {
        if (arraylist != null && arraylist.size() > 0) {
            smallItems = arraylist;
            smallMaxOffset = ((smallItems.size() - 1) * smallSpacing) + smallSpacing / 2.0F;
            smallMinOffset = -smallSpacing / 2.0F;
            setRefreshing(true);
        }
    }

    /**
     * Out-of-range indices are ignored; the small ring jumps straight to the label.
     */
    public void setSmallSelectedItem(int i) {
        if (i >= 0 && i <= smallItems.size() - 1) {
            smallSelectedIndex = i;
            smallOffset = i * smallSpacing;
            setRefreshing(true);
        }
    }

}
