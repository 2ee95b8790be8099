/*
 * Closes a resource after a block: with no earlier failure a close error propagates, and with one
 * the close error is attached to it via ContextBase.addSuppressed and swallowed. A null resource
 * is ignored.
 */
package io;

import java.io.Closeable;

import melreza.ContextBase;

public abstract class IoUtilsKt {
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeException) {
                ContextBase.addSuppressed(cause, closeException);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original Throwable escapes unwrapped.
        throw (T) thrown;
    }
}
