/*
 * Numbers four wave levels from 1 to 4 and looks a level up by its number.
 */
package com.welrerio.wifi.activity.NewCamera.Model;

public enum WaveTypeEnum {
    Wave_Low(1), Wave_Mid(2), Wave_high(3), Wave_higher(4);
    private int value;

    private WaveTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants; any number outside 1 to 4, such as 0 or 5, returns null.
     */
    public static WaveTypeEnum fromValue(int value) {
        for (WaveTypeEnum abWaveTypeEnum : WaveTypeEnum.values()) {
            if (abWaveTypeEnum.getValue() == value) {
                return abWaveTypeEnum;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
