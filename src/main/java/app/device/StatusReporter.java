package app.device;

/**
 * Interface for an object reporting busy and online states.
 *
 */

public interface StatusReporter {
    boolean isBusy();

    /**
     * Reports if "online" status.
     */
    boolean isOnline2();
}
