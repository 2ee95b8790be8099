package app.effects;

/** Built-in effect 24 (see StripEffect). */
public class StripEffectMode24 extends StripEffect {
    public StripEffectMode24() {
        super(CHASE);
    }
}
