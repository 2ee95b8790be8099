package app.effects;

/** Built-in effect 22 (see StripEffect). */
public class StripEffectMode22 extends StripEffect {
    public StripEffectMode22() {
        super(FLOW);
    }
}
