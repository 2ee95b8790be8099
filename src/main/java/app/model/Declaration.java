/*
 * Describes a declaration as a set of indexed elements: a kind, a descriptor string, an element
 * count, and per-index names, parameter lists, vararg flags and nested declarations, plus a
 * name-to-index lookup. The nested defaults give constant answers for annotations, inline and
 * synthetic.
 */
package app.model;

import java.util.List;

import kotlinx.serialization.descriptors.SerialKind;
import yh.EmptyLists;

public interface Declaration {
    List getAnnotations();

    SerialKind getType();

    boolean isSynthetic();

    boolean isInline();

    String getDescriptor();

    int getSize();

    boolean isVarargAt(int index);

    List getParameters(int index);

    int indexOfName(String name);

    Declaration getNested(int idx);

    String getNameAt(int index);

    /** Default implementations of some members of {@link Declaration}. */
    abstract class DeclarationDefaults {
        /**
         * The declaration argument is ignored, so every caller gets the same
         * EmptyLists.emptyList() result.
         */
        public static List getAnnotations(Declaration d) {
            return EmptyLists.emptyList();
        }

        public static boolean isInline(Declaration d) {
            return false;
        }

        public static boolean isSynthetic(Declaration d) {
            return false;
        }
    }
}
