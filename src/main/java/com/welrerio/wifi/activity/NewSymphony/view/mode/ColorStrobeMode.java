package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 4: the strip flashes the colour on and off. */
public class ColorStrobeMode extends ModeItem {
    public ColorStrobeMode() {
        super(4, JUMP, false, true, false);
    }

    /** The second colour stays black: the colour goes off between flashes. */
    @Override
    public void setBackColor(int color) {
    }
}
