package app.effects;

/** Built-in effect 23 (see StripEffect). */
public class StripEffectMode23 extends StripEffect {
    public StripEffectMode23() {
        super(FADE);
    }
}
