package app.effects;

/** Built-in effect 15 (see StripEffect). */
public class StripEffectMode15 extends StripEffect {
    public StripEffectMode15() {
        super(JUMP);
    }
}
