package serialization;

import serializer.Serializer;

import types.SerialType;

public interface SerializerFactory {
    /**
     * Returns a Serializer for the given SerialType.
     */
    Serializer create(SerialType type);
}
