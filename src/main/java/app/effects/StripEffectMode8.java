package app.effects;

/** Built-in effect 8 (see StripEffect). */
public class StripEffectMode8 extends StripEffect {
    public StripEffectMode8() {
        super(JUMP);
    }
}
