package app.effects;

/** Built-in effect 20 (see StripEffect). */
public class StripEffectMode20 extends StripEffect {
    public StripEffectMode20() {
        super(FLOW);
    }
}
