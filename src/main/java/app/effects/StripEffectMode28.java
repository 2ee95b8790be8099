package app.effects;

/** Built-in effect 28 (see StripEffect). */
public class StripEffectMode28 extends StripEffect {
    public StripEffectMode28() {
        super(CHASE);
    }
}
