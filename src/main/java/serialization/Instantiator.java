package serialization;

import java.util.List;

import types.SerialType;

public interface Instantiator {
    /**
     * Creates an instance for the given type from the supplied list.
     */
    Object instantiate(SerialType type, List list);
}
