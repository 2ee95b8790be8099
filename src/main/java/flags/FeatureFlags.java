/*
 * Global mutable switches for logging, debug and trace, all false until set.
 */
package flags;

public abstract class FeatureFlags {
    public static boolean enableLogging;
    public static boolean enableDebug;
    public static boolean enableTrace;
}
