/*
 * Holds the device and asks it for getMode on every call, so the answer follows later mode changes
 * instead of being fixed at construction.
 */
package color;

import app.device.ExtendedDevice;

/**
 * The mode a colour frame for a device is sent in: the device's current mode.
 */
public class ColorModeReader {
    private final ExtendedDevice device;

    public ColorModeReader(ExtendedDevice device) {
        this.device = device;
    }

    public int getColorMode() {
        return device.getMode();
    }
}
