package app.effects;

import android.graphics.Color;

/** Built-in effect 17 (see StripEffect). */
public class StripEffectMode17 extends StripEffect {
    public StripEffectMode17(int color) {
        super(CHASE, color, Color.BLACK);
    }
}
