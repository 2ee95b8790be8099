package app.effects;

/** Built-in effect 26 (see StripEffect). */
public class StripEffectMode26 extends StripEffect {
    public StripEffectMode26() {
        super(JUMP);
    }
}
