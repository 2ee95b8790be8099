/*
 * Shows the candle-effect controls: brightness, speed and colour-temperature sliders plus a
 * three-way amplitude choice. Each control is saved through AppSettings, and pressing apply passes
 * the current values to the tab activity's setSegmentPattern. Views are bound in onCreateView.
 * onViewCreated then hides the colour-temperature slider if any device lacks CCT support, attaches
 * listeners and restores the saved values. Radio changes are saved at once, slider values only
 * when a drag ends, and onApplyClicked reads the live slider positions and amplitudeMode for a
 * single call.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;

import java.util.Iterator;

import app.user.AppSettings;

public class CandleModeFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Amplitude level 1 to 3 from the radio group; if the saved value matches none of the buttons
     * it stays at the int default 0 and is sent as 0.
     */
    private int amplitudeMode;

    SeekBar brightnessBar;
    Button applyButton;
    SeekBar cctBar;
    RadioGroup modeGroup;
    SeekBar speedBar;
    /**
     * Set true once any device is found without CCT support; apply then sends 0 in place of the
     * colour-temperature slider value.
     */
    private boolean cctUnsupported = false;


    private void onModeChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.radioButton_mode1) {
            this.amplitudeMode = 1;
        } else if (checkedId == R.id.radioButton_mode2) {
            this.amplitudeMode = 2;
        } else if (checkedId == R.id.radioButton_mode3) {
            this.amplitudeMode = 3;
        }
        // Saved even when the id matched no button, in which case the previous amplitudeMode is
        // written back unchanged.
        AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_AMPLITUDE", amplitudeMode);
    }

    /**
     * Example: speed progress 15 sends 31 - 15 = 16 and progress 0 sends 31, so moving the slider
     * right lowers the sent value; the 100 and 0 arguments are fixed.
     */
    private void onApplyClicked(View view) {
        // 不支持色温时色温值发送0；速度滑条按 31 - 进度 换算
        getTabActivity().setSegmentPattern(false, this.cctUnsupported ? 0 : cctBar.getProgress(), 100, 0, 31 - speedBar.getProgress(), this.brightnessBar.getProgress(), this.amplitudeMode, true);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_candle_mode, viewGroup, false);
        modeGroup = inflate.findViewById(R.id.radioGroup_mode);
        brightnessBar = inflate.findViewById(R.id.seekBar_candle_brightness);
        speedBar = inflate.findViewById(R.id.seekBar_candle_speed);
        cctBar = inflate.findViewById(R.id.seekBar_candle_cct);
        applyButton = inflate.findViewById(R.id.btn_apply);
        return inflate;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Persists only when a drag ends, so the setProgress calls made while restoring in
     * onViewCreated write nothing back.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == brightnessBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_BRIGHTNESS", brightnessBar.getProgress());
        } else if (seekBar == speedBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_SPEED", speedBar.getProgress());
        } else if (seekBar == cctBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_CCT", cctBar.getProgress());
        }
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // 只要有一个设备不支持色温，就隐藏色温滑条
        Iterator it = getTabActivity().getDeviceInfos().iterator();
        // With an empty device list the loop never runs and cctUnsupported keeps false, leaving
        // the slider visible; a single non-CCT device hides it and ends the loop.
        while (it.hasNext()) {
            if (((BaseDeviceInfo) it.next()).getCandleSupportedType() != CandleSupportedType.CANDLE_SUPPORTED_TYPE_CCT) {
                cctBar.setVisibility(View.GONE);
                this.cctUnsupported = true;
                break;
            }
            this.cctUnsupported = false;
        }

        // Attached before the saved mode is checked below, so restoring the button also runs
        // onModeChanged and sets amplitudeMode.
        this.modeGroup.setOnCheckedChangeListener((radioGroup, i) -> onModeChanged(radioGroup, i));

        // Default 2 selects the middle button on first use; saved values outside 1 to 3 check no
        // button.
        int k = AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_AMPLITUDE", 2);
        if (k != 1) {
            if (k != 2) {
                if (k == 3) {
                    ((RadioButton) view.findViewById(R.id.radioButton_mode3)).setChecked(true);
                }
            } else {
                ((RadioButton) view.findViewById(R.id.radioButton_mode2)).setChecked(true);
            }
        } else {
            ((RadioButton) view.findViewById(R.id.radioButton_mode1)).setChecked(true);
        }

        this.brightnessBar.setOnSeekBarChangeListener(this);
        this.speedBar.setOnSeekBarChangeListener(this);
        this.cctBar.setOnSeekBarChangeListener(this);

        // Listeners are already attached, but onProgressChanged is empty, so these restores
        // neither save nor send anything.
        brightnessBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_BRIGHTNESS", 50));
        speedBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_SPEED", 15));
        cctBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_CCT", 50));

        ((Button) view.findViewById(R.id.btn_apply)).setOnClickListener(view1 -> onApplyClicked(view1));
    }
}
