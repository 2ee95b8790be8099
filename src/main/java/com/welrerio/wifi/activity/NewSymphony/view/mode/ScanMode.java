package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 9: a run of the colour moves over the background. */
public class ScanMode extends ModeItem {
    public ScanMode() {
        super(9, CHASE, true, true, true);
    }
}
