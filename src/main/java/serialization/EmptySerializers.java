/*
 * One shared zero-length KSerializer array for callers needing an empty result.
 */
package serialization;

import kotlinx.serialization.KSerializer;

public abstract class EmptySerializers {
    public static final KSerializer[] EMPTY = new KSerializer[0];
}
