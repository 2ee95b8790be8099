/*
 * Stateless singleton; the private constructor leaves INSTANCE as the only instance.
 */
package melreza;

public final class EmptyMarker {
    
    private EmptyMarker() {
        super();
    }
    
    public static final EmptyMarker INSTANCE = new EmptyMarker();
}
