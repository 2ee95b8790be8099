package app.device;

/**
 * A device with a state and a device class.
 *
 *
 */

public interface ExtendedDevice extends Device {

    /**
     * Retrieves device state.
     */
    boolean isActive();

    /**
     * Retrieves device class.
     */
    Class getDeviceClass();

    /**
     * Retrieves the number of points (beads) of the strip, kept in the device's mode value.
     */
    default int getPointCount() { return getMode(); }
}
