package app.effects;

/** Built-in effect 31 (see StripEffect). */
public class StripEffectMode31 extends StripEffect {
    public StripEffectMode31(int color1, int color2) {
        super(CHASE, color1, color2);
    }
}
