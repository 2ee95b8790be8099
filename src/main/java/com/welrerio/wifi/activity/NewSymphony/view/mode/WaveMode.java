package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 7: the two colours flow along the strip. */
public class WaveMode extends ModeItem {
    public WaveMode() {
        super(7, FLOW, true, true, true);
    }
}
