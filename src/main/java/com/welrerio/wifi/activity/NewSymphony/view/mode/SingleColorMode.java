package com.welrerio.wifi.activity.NewSymphony.view.mode;

import com.welrerio.wifi.Device.BaseType.RGBNewSymphonyDeviceInfo;

/** Settled mode 1: the whole strip in one colour on the given device. */
public class SingleColorMode extends ModeItem {
    public SingleColorMode(RGBNewSymphonyDeviceInfo device) {
        super(1, JUMP, false, false, false);
    }

    @Override
    public void setForeColor(int color) {
        super.setForeColor(color);
        setColor2(color);
    }

    @Override
    public void setBackColor(int color) {
    }
}
