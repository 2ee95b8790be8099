package app.effects;

import android.graphics.Color;

/** Built-in effect 14 (see StripEffect). */
public class StripEffectMode14 extends StripEffect {
    public StripEffectMode14() {
        super(FADE, Color.WHITE, Color.BLACK);
    }
}
