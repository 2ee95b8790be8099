package app.effects;

/** Built-in effect 2 (see StripEffect). */
public class StripEffectMode2 extends StripEffect {
    public StripEffectMode2(int color1, int color2) {
        super(CHASE, color1, color2);
    }
}
