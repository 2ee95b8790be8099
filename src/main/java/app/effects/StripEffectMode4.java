package app.effects;

/** Built-in effect 4 (see StripEffect). */
public class StripEffectMode4 extends StripEffect {
    public StripEffectMode4(int color1, int color2) {
        super(FADE, color1, color2);
    }
}
