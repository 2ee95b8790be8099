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
}
