package app.effects;

/** Built-in effect 11 (see StripEffect). */
public class StripEffectMode11 extends StripEffect {
    public StripEffectMode11() {
        super(FADE);
    }
}
