/*
 * Stateless singleton with a private constructor; its toString returns the text kotlin.Unit.
 */
package melreza;

public final class UnitValue {
    
    private UnitValue() {
        super();
    }
    
    public static final UnitValue INSTANCE = new UnitValue();
    
    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
