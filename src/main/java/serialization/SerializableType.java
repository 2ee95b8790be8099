/*
 * KSerializer that also lists child and type-parameter serializers; the nested helper ignores its
 * argument and returns the shared empty array.
 */
package serialization;

import kotlinx.serialization.KSerializer;

public interface SerializableType extends KSerializer {
    KSerializer[] childSerializers();

    KSerializer[] typeParametersSerializers();

    public abstract class SerializableType__EmptyArray {
        public static KSerializer[] emptySerializers(SerializableType serializableType) {
            return EmptySerializers.EMPTY;
        }
    }
}
