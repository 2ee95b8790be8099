package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 8: points of the colour light up over the background. */
public class TwinkleMode extends ModeItem {
    public TwinkleMode() {
        super(8, CHASE, true, true, false);
    }
}
