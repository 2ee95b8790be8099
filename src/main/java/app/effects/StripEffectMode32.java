package app.effects;

/** Built-in effect 32 (see StripEffect). */
public class StripEffectMode32 extends StripEffect {
    public StripEffectMode32(int color1, int color2) {
        super(FLOW, color1, color2);
    }
}
