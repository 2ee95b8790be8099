package app.effects;

/** Built-in effect 13 (see StripEffect). */
public class StripEffectMode13 extends StripEffect {
    public StripEffectMode13() {
        super(FADE);
    }
}
