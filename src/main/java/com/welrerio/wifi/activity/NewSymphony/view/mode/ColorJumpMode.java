package com.welrerio.wifi.activity.NewSymphony.view.mode;

/** Settled mode 2: the whole strip jumps between the two colours. */
public class ColorJumpMode extends ModeItem {
    public ColorJumpMode() {
        super(2, JUMP, true, true, false);
    }
}
