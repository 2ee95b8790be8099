package app.effects;

/** Built-in effect 21 (see StripEffect). */
public class StripEffectMode21 extends StripEffect {
    public StripEffectMode21() {
        super(CHASE);
    }
}
