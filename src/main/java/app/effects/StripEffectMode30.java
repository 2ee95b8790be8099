package app.effects;

/** Built-in effect 30 (see StripEffect). */
public class StripEffectMode30 extends StripEffect {
    public StripEffectMode30() {
        super(FADE);
    }
}
