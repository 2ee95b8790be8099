package app.effects;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.welrerio.wifi.activity.NewSymphony.view.StripView;

import app.util.ColorUtils;

/**
 * Preview of one built-in strip effect: every frame it computes a colour for each point of the
 * strip and hands them to the attached StripView. The StripEffectModeN classes only pick the kind
 * of motion and the colours; effects built without colours run through the rainbow.
 */
public class StripEffect {
    /** Palette gradient moving along the strip. */
    public static final int FLOW = 0;
    /** A run of lit points moving over the background colour. */
    public static final int CHASE = 1;
    /** The whole strip fading from one palette colour to the next. */
    public static final int FADE = 2;
    /** The whole strip jumping from one palette colour to the next. */
    public static final int JUMP = 3;

    static final int POINTS = 30;
    static final int RUN_LENGTH = 5;
    static final int FADE_STEPS = 10;
    static final long FRAME_MS = 100L;
    static final int[] RAINBOW = {Color.RED, 0xFFFF7F00, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF8B00FF};

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final int kind;
    private final boolean rainbow;
    private int color1;
    private int color2;
    private boolean direction = true;
    private int frame;
    private StripView stripView;
    private Runnable runnable;

    public StripEffect() {
        this(FLOW);
    }

    protected StripEffect(int kind) {
        this.kind = kind;
        this.rainbow = true;
        this.color2 = Color.BLACK;
    }

    protected StripEffect(int kind, int color1, int color2) {
        this.kind = kind;
        this.rainbow = false;
        this.color1 = color1;
        this.color2 = color2;
    }

    /** Draws the next frame. */
    public void update() {
        int[] colors = new int[POINTS];
        int[] palette = rainbow ? RAINBOW : new int[]{color1, color2};
        int step = direction ? frame : -frame;
        for (int i = 0; i < POINTS; i++) {
            int pos = Math.floorMod(i - step, POINTS);
            switch (kind) {
                case FLOW:
                    colors[i] = paletteAt(palette, (float) pos * palette.length / POINTS);
                    break;
                case CHASE:
                    int lit = rainbow ? RAINBOW[(frame / POINTS) % RAINBOW.length] : color1;
                    colors[i] = pos < RUN_LENGTH ? lit : color2;
                    break;
                case FADE:
                    colors[i] = paletteAt(palette, (float) frame / FADE_STEPS);
                    break;
                default:
                    colors[i] = palette[(frame / FADE_STEPS) % palette.length];
                    break;
            }
        }
        frame++;
        if (stripView != null) {
            stripView.setColors(colors);
        }
    }

    /** The colour at a position along the looped palette, blending neighbouring entries. */
    private static int paletteAt(int[] palette, float position) {
        int index = (int) position;
        return ColorUtils.blendColors(palette[index % palette.length], palette[(index + 1) % palette.length], position - index);
    }

    /** The task that draws a frame and schedules the next one. */
    protected Runnable createRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                update();
                handler.postDelayed(this, FRAME_MS);
            }
        };
    }

    public void start() {
        stop();
        runnable = createRunnable();
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    public void stop() {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    public void release() {
        stop();
        stripView = null;
    }

    public void attachView(StripView stripView) {
        this.stripView = stripView;
    }

    public void setStripView(StripView stripView) {
        attachView(stripView);
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    public boolean getDirection() {
        return direction;
    }
}
