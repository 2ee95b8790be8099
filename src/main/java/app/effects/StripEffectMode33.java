package app.effects;

/** Built-in effect 33 (see StripEffect). */
public class StripEffectMode33 extends StripEffect {
    public StripEffectMode33() {
        super(CHASE);
    }
}
