package app.effects;

import android.graphics.Color;

/** Built-in effect 18 (see StripEffect). */
public class StripEffectMode18 extends StripEffect {
    public StripEffectMode18(int color) {
        super(FLOW, color, Color.BLACK);
    }
}
