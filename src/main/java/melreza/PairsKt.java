/*
 * Wraps two values in a kotlin.Pair, building a new Pair on each call.
 */
package melreza;

import kotlin.Pair;

public abstract class PairsKt {
    
    public static final Pair pairOf(Object first, Object second) {
        return new Pair(first, second);
    }
}
