package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 3: the whole strip fades between the two colours. */
public class ColorFadeMode extends ModeItem {
    public ColorFadeMode() {
        super(3, FADE, true, true, false);
    }
}
