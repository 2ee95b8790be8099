package app.effects;

/** Built-in effect 16 (see StripEffect). */
public class StripEffectMode16 extends StripEffect {
    public StripEffectMode16() {
        super(FADE);
    }
}
