/*
 * Receives item events on a Declaration, each addressed by index. Additions and changes bring a
 * SerializationStrategy and a value, renames bring a new name, and canSelectItem decides whether
 * an item can be selected.
 */
package app.callback;

import kotlinx.serialization.SerializationStrategy;
import app.model.Declaration;

public interface ItemCallback {
   void onItemAdded(Declaration declaration, int index, SerializationStrategy item, Object value);

   void onItemChanged(Declaration declaration, int index, SerializationStrategy item, Object value);

   boolean canSelectItem(Declaration declaration, int index);

   void onItemRenamed(Declaration declaration, int index, String name);
}
