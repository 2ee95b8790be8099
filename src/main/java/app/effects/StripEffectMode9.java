package app.effects;

/** Built-in effect 9 (see StripEffect). */
public class StripEffectMode9 extends StripEffect {
    public StripEffectMode9() {
        super(FADE);
    }
}
