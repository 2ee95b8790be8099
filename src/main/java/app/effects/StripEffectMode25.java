package app.effects;

/** Built-in effect 25 (see StripEffect). */
public class StripEffectMode25 extends StripEffect {
    public StripEffectMode25(int color1, int color2) {
        super(FLOW, color1, color2);
    }
}
