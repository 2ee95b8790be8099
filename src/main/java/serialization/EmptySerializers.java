package serialization;

import serializer.Serializer;

public abstract class EmptySerializers {
    /**
     * Shared zero-length array; having no elements, it has nothing to modify.
     */
    public static final Serializer[] EMPTY = new Serializer[0];
}
