package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 10: the device's own program; the preview cycles through the rainbow. */
public class DefaultMode extends ModeItem {
    public DefaultMode() {
        super(10, JUMP, true, false);
    }
}
