/*
 * Returns Collections.emptyList typed to the caller's element type.
 */
package yh;

import java.util.Collections;
import java.util.List;

/**
 * The shared immutable empty list.
 */
public class EmptyLists {
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }
}
