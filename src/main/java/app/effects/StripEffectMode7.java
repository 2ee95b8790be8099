package app.effects;

import android.graphics.Color;

/** Built-in effect 7 (see StripEffect). */
public class StripEffectMode7 extends StripEffect {
    public StripEffectMode7() {
        super(JUMP, Color.WHITE, Color.BLACK);
    }
}
