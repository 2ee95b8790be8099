package app.effects;

import android.graphics.Color;

/** Built-in effect 19 (see StripEffect). */
public class StripEffectMode19 extends StripEffect {
    public StripEffectMode19(int color) {
        super(CHASE, color, Color.BLACK);
    }
}
