package app.effects;

/** Built-in effect 27 (see StripEffect). */
public class StripEffectMode27 extends StripEffect {
    public StripEffectMode27() {
        super(FLOW);
    }
}
