/*
 * Contract for building an object from a KType and a list.
 */
package serialization;

import java.util.List;

import kotlin.reflect.KType;

public interface Instantiator {
    Object instantiate(KType type, List list);
}
