package app.effects;

import android.graphics.Color;

/** Built-in effect 3 (see StripEffect). */
public class StripEffectMode3 extends StripEffect {
    public StripEffectMode3(int color) {
        super(CHASE, color, Color.BLACK);
    }
}
