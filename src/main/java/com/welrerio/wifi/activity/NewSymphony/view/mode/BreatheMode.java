package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 6: the strip fades the colour in and out. */
public class BreatheMode extends ModeItem {
    public BreatheMode() {
        super(6, FADE, false, true, false);
    }

    /** The second colour stays black: the colour goes off between flashes. */
    @Override
    public void setBackColor(int color) {
    }
}
