/*
 * A static pass-through that records exception among cause's suppressed exceptions.
 */
package melreza;

import kotlin.ExceptionsKt;

/**
 * Static helpers that ContextBase inherits; addSuppressed is the Kotlin runtime's own.
 */
public abstract class ColorUtils {
    public static void addSuppressed(Throwable cause, Throwable exception) {
        ExceptionsKt.addSuppressed(cause, exception);
    }
}
