package app.effects;

/** Built-in effect 1 (see StripEffect). */
public class StripEffectMode1 extends StripEffect {
    public StripEffectMode1(int color1, int color2) {
        super(FLOW, color1, color2);
    }
}
