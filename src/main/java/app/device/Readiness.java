package app.device;

/**
 * Interface for object which has readiness value.
 */
public interface Readiness {
    boolean isEnabled();
}
