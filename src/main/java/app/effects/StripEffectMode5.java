package app.effects;

import android.graphics.Color;

/** Built-in effect 5 (see StripEffect). */
public class StripEffectMode5 extends StripEffect {
    public StripEffectMode5(int color) {
        super(JUMP, color, Color.BLACK);
    }
}
