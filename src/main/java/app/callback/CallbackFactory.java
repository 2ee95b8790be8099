/*
 * Maps a Declaration to the ItemCallback that will receive its item events.
 */
package app.callback;

import app.model.Declaration;

public interface CallbackFactory {
   ItemCallback createCallback(Declaration declaration);
}
