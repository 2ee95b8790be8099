/*
 * Plain serializable record of the camera screen's settings, with one field per setting and no
 * checks in the setters. No serialVersionUID is declared, so adding, removing or retyping a field
 * changes the default one. An object that was stored earlier may then fail to deserialize.
 */
package com.welrerio.wifi.activity.NewCamera.Model;

import com.welrerio.wifi.activity.NewCamera.View.TakeFocusView;

import java.io.Serializable;

/**
 * The camera screen's settings, stored whole under this class's name: the focus ratio, the
 * brightness (0..255) and the focus size in pixels (0 while the user has not sized it).
 */
public class CameraRunSetting implements Serializable {

    /**
     * Null until setRatio is called, because no default is assigned here.
     */
    private TakeFocusView.Ratio ratio;
    private int brightness;
    private int focusWidth;
    private int focusHeight;

    public TakeFocusView.Ratio getRatio() {
        return ratio;
    }

    public void setRatio(TakeFocusView.Ratio ratio) {
        this.ratio = ratio;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }
}
