/*
 * Marker interface for JNA callbacks, declaring nothing beyond Callback.
 */
package app.pelmemex;

import com.sun.jna.Callback;

public interface NativeCallback
extends Callback {
}
