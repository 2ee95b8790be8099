package com.jaygoo.widget;

/** Stand-in for one thumb of the RangeSeekBar library (see RangeSeekBar). */
public class SeekBar {
    float progress;

    public float getProgress() {
        return progress;
    }
}
