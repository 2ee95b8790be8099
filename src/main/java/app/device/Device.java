package app.device;

/**
 * Interface for Device.
 */


public interface Device {
    int getMode();

    void setMode(int value);
}
