package serialization;

import kotlinx.serialization.KSerializer;

import kotlin.reflect.KType;

public interface SerializerFactory {
    /**
     * Returns a KSerializer for the given KType.
     */
    KSerializer create(KType type);
}
