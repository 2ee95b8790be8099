package app.effects;

import android.graphics.Color;

/** Built-in effect 6 (see StripEffect). */
public class StripEffectMode6 extends StripEffect {
    public StripEffectMode6(int color) {
        super(FLOW, color, Color.BLACK);
    }
}
