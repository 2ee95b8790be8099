package app.effects;

/** Built-in effect 10 (see StripEffect). */
public class StripEffectMode10 extends StripEffect {
    public StripEffectMode10() {
        super(JUMP);
    }
}
