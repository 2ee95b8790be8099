package com.welrerio.wifi.activity.NewSymphony.view.mode;

import app.effects.StripEffect;

/**
 * One preset mode of the settled-mode list: the mode id the device knows it by, which settings it
 * takes, and its preview, a StripEffect drawn into the row's StripView.
 */
public abstract class ModeItem extends StripEffect {
    private final int modeId;
    private final boolean backColor;
    private final boolean speed;
    private final boolean direction;
    private int foreColorValue;
    private int backColorValue;

    protected ModeItem(int modeId, int kind, boolean backColor, boolean speed, boolean direction) {
        super(kind, 0, 0);
        this.modeId = modeId;
        this.backColor = backColor;
        this.speed = speed;
        this.direction = direction;
    }

    /** A mode whose preview runs through the rainbow, whatever colours are set. */
    protected ModeItem(int modeId, int kind, boolean speed, boolean direction) {
        super(kind);
        this.modeId = modeId;
        this.backColor = false;
        this.speed = speed;
        this.direction = direction;
    }

    public int getModeId() {
        return modeId;
    }

    public boolean hasBackColor() {
        return backColor;
    }

    public boolean hasSpeed() {
        return speed;
    }

    public boolean hasDirection() {
        return direction;
    }

    public int getForeColor() {
        return foreColorValue;
    }

    public void setForeColor(int color) {
        foreColorValue = color;
        setColor1(color);
    }

    public int getBackColor() {
        return backColorValue;
    }

    public void setBackColor(int color) {
        backColorValue = color;
        setColor2(color);
    }

    public boolean isForward() {
        return getDirection();
    }

    public void setForward(boolean forward) {
        setDirection(forward);
    }

    public void startPreview() {
        start();
    }

    public void stopPreview() {
        stop();
    }
}
