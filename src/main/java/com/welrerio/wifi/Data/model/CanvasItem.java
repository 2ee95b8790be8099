/*
 * A plain mutable bean for one canvas record: an id, four frame md5 strings and three playback
 * ints, each with a getter and setter and no checks, so unset strings stay null and unset ints
 * stay 0.
 */
package com.welrerio.wifi.Data.model;

/**
 * A saved canvas: the md5 names of its up to four pixel frames and how it plays (CanvasItemInfo row).
 */
public class CanvasItem {
    private String canvasUniId;
    /**
     * The four frame slots are separate fields; nothing here ties frameCount to how many of them
     * are set, so callers must keep the two in step.
     */
    private String pixel1FileMd5;
    private String pixel2FileMd5;
    private String pixel3FileMd5;
    private String pixel4FileMd5;
    /**
     * Stored as given; no range is enforced for brightness, frameCount or frameInterval.
     */
    private int brightness;
    private int frameCount;
    /**
     * No unit or bound is applied here; the value is carried through unchanged.
     */
    private int frameInterval;

    public String getCanvasUniId() {
        return canvasUniId;
    }

    public void setCanvasUniId(String canvasUniId) {
        this.canvasUniId = canvasUniId;
    }

    public String getPixel1FileMd5() {
        return pixel1FileMd5;
    }

    public void setPixel1FileMd5(String pixel1FileMd5) {
        this.pixel1FileMd5 = pixel1FileMd5;
    }

    public String getPixel2FileMd5() {
        return pixel2FileMd5;
    }

    public void setPixel2FileMd5(String pixel2FileMd5) {
        this.pixel2FileMd5 = pixel2FileMd5;
    }

    public String getPixel3FileMd5() {
        return pixel3FileMd5;
    }

    public void setPixel3FileMd5(String pixel3FileMd5) {
        this.pixel3FileMd5 = pixel3FileMd5;
    }

    public String getPixel4FileMd5() {
        return pixel4FileMd5;
    }

    public void setPixel4FileMd5(String pixel4FileMd5) {
        this.pixel4FileMd5 = pixel4FileMd5;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(int frameInterval) {
        this.frameInterval = frameInterval;
    }
}
