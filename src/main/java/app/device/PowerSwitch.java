package app.device;

/**
 * Interface for a power switch.
 */

public interface PowerSwitch {
    void setPower(boolean power);

    void onDataChanged(int value);

    boolean isPowered();
}
