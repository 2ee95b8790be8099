package serialization;

import serializer.Serializer;

public interface SerializableType extends Serializer {
    Serializer[] childSerializers();

    Serializer[] typeParametersSerializers();

    public abstract class SerializableType__EmptyArray {
        /**
         * Ignores its argument and always returns the shared zero-length array.
         */
        public static Serializer[] emptySerializers(SerializableType serializableType) {
            return EmptySerializers.EMPTY;
        }
    }
}
