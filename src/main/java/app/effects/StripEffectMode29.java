package app.effects;

/** Built-in effect 29 (see StripEffect). */
public class StripEffectMode29 extends StripEffect {
    public StripEffectMode29() {
        super(FLOW);
    }
}
