package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 5: the rainbow flows along the strip, whatever colours are set. */
public class RainbowMode extends ModeItem {
    public RainbowMode() {
        super(5, FLOW, true, true);
    }
}
