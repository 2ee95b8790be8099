package app.effects;

/** Built-in effect 12 (see StripEffect). */
public class StripEffectMode12 extends StripEffect {
    public StripEffectMode12() {
        super(JUMP);
    }
}
