/*
 * A BaseFragment that registers as a seek bar listener, with all three callbacks left empty, so
 * seek bar events have no effect.
 */
package com.welrerio.wifi;

import android.widget.SeekBar;

public class FragmentUniteControl
        extends BaseFragment
        implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
