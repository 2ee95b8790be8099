/*
 * Controls an RGB light through a colour wheel, a brightness slider and a pop-up picker, and keeps
 * five preset slots. The color field holds the chosen colour at full strength. The wheel, slider
 * and preset paths scale it by the slider progress over 255 with ColorUtils.applyBrightness, then
 * send it through the tab activity's sendColor with a flag that marks the end of a gesture. A long
 * press stores the raw colour and the progress in AppSettings and a tap restores them.
 * onViewCreated binds the views before loadDeviceState reads the first device's colour and redraws
 * the presets.
 */
package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ColorPickerPopup;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RoundedImageView;

import utils.BitmapUtils;
import app.util.ColorUtils;

import app.user.AppSettings;

public class RgbFragment extends BaseFragment {

    private HSVColorWheel colorWheel;
    /**
     * Holds the unscaled colour from the wheel, picker, device or a preset; it starts as opaque
     * white.
     */
    private int color = Color.WHITE;
    private SeekBar brightnessSeekBar;
    private TextView brightnessLabel;
    private RGBView colorView;
    private View pickerAnchor;

    private RoundedImageView presetImage1;
    private RoundedImageView presetImage2;
    private RoundedImageView presetImage3;
    private RoundedImageView presetImage4;
    private RoundedImageView presetImage5;
    private TextView presetLabel1;
    private TextView presetLabel2;
    private TextView presetLabel3;
    private TextView presetLabel4;
    private TextView presetLabel5;
    private View presetButton1;
    private View presetButton2;
    private View presetButton3;
    private View presetButton4;
    private View presetButton5;

    /**
     * A long press stores the current colour into the pressed slot; returning true consumes the
     * event, so no click recall follows.
     */
    View.OnLongClickListener presetLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.ib_rgb_diy1) {
                savePreset(1, presetImage1, presetLabel1);
            } else if (v.getId() == R.id.ib_rgb_diy2) {
                savePreset(2, presetImage2, presetLabel2);
            } else if (v.getId() == R.id.ib_rgb_diy3) {
                savePreset(3, presetImage3, presetLabel3);
            } else if (v.getId() == R.id.ib_rgb_diy4) {
                savePreset(4, presetImage4, presetLabel4);
            } else if (v.getId() == R.id.ib_rgb_diy5) {
                savePreset(5, presetImage5, presetLabel5);
            }
            return true;
        }
    };

    /**
     * One click listener serves the five slot buttons and the colour swatch, which opens the
     * picker; other ids are ignored.
     */
    View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_rgb_diy1) {
                recallPreset(1);
            } else if (v.getId() == R.id.ib_rgb_diy2) {
                recallPreset(2);
            } else if (v.getId() == R.id.ib_rgb_diy3) {
                recallPreset(3);
            } else if (v.getId() == R.id.ib_rgb_diy4) {
                recallPreset(4);
            } else if (v.getId() == R.id.ib_rgb_diy5) {
                recallPreset(5);
            } else if (v.getId() == R.id.tv_rgb_color) {
                openColorPicker();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener brightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // progress/255 scales the stored colour for both the swatch and the label, e.g.
            // progress 64 gives 25%. Programmatic setProgress calls also land here with fromUser
            // false and repaint without sending.
            float brightness = progress / 255f;
            int color = ColorUtils.applyBrightness(RgbFragment.this.color, brightness);

            brightnessLabel.setText(String.valueOf(Math.round(100f * brightness)) + "%");
            colorView.setColor(color);

            if(fromUser){
                RgbFragment.this.self.getTabActivity().sendColor(color, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Releasing the thumb sends the scaled colour once as final.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float brightness = seekBar.getProgress() / 255f;
            int color = ColorUtils.applyBrightness(RgbFragment.this.color, brightness);
            brightnessLabel.setText(String.valueOf(Math.round(100f * brightness)) + "%");

            colorView.setColor(color);

            RgbFragment.this.self.getTabActivity().sendColor(color, true);
        }
    };

    HSVColorWheel.OnColorChangeListener colorWheelListener = new HSVColorWheel.OnColorChangeListener() {
        @Override
        public void onColorChanged(int color, boolean isFinal) {
            // The wheel's colour is stored unscaled first, so later slider moves scale from it
            // rather than from an already dimmed value.
            RgbFragment.this.color = color;

            float brightness = brightnessSeekBar.getProgress() / 255f;
            color = ColorUtils.applyBrightness(RgbFragment.this.color, brightness);

            colorView.setColor(color);
            RgbFragment.this.self.getTabActivity().sendColor(color, isFinal);
        }
    };

    /**
     * Stores the unscaled colour and the raw slider progress for slot index, then redraws that
     * slot.
     */
    private void savePreset(int index, ImageView imageView, TextView textView) {
        AppSettings.getInstance().putInt("FRAGMENT_RGB_DIY_COLOR_" + index, color);
        AppSettings.getInstance().putInt("FRAGMENT_RGB_DIY_LIGHT_" + index, brightnessSeekBar.getProgress());
        refreshPreset(index, imageView, textView);
    }

    private void loadDeviceState() {
        // Takes the first device in the list, whatever its connection state, and applies it only
        // if it has a state.
        BaseDeviceInfo device = getTabActivity().getDeviceInfos().size() > 0 ? getTabActivity().getDeviceInfos().get(0) : null;
        if(device != null && device.getDeviceState() != null){
            color = device.getColor();
            colorView.setColor(color);
            colorWheel.setColor(this.color);
            // The slider position comes from the brightness that ColorUtils.brightnessOf reports,
            // e.g. 0.5 gives round(127.5) = 128. A result of 0 is replaced by 255, so the slider
            // does not open at zero.
            float bProgress = ColorUtils.brightnessOf(this.color);
            int pro = Math.round(255 * bProgress);
            pro = pro == 0 ? 255 : pro;
            brightnessSeekBar.setProgress(pro);
        }

        // Preset thumbnails are redrawn whether or not a device state was found.
        refreshPreset(1, presetImage1, presetLabel1);
        refreshPreset(2, presetImage2, presetLabel2);
        refreshPreset(3, presetImage3, presetLabel3);
        refreshPreset(4, presetImage4, presetLabel4);
        refreshPreset(5, presetImage5, presetLabel5);
    }

    private void bindViews(View view) {
        pickerAnchor = view.findViewById(R.id.rgb_picker_anchor);
        colorView = view.findViewById(R.id.tv_rgb_color);
        colorWheel = view.findViewById(R.id.wv_rgb);
        brightnessLabel = view.findViewById(R.id.tv_rgb_tip);
        brightnessSeekBar = view.findViewById(R.id.rgb_sb_brightness);

        presetLabel1 = view.findViewById(R.id.ib_rgb_diy_txt1);
        presetLabel2 = view.findViewById(R.id.ib_rgb_diy_txt2);
        presetLabel3 = view.findViewById(R.id.ib_rgb_diy_txt3);
        presetLabel4 = view.findViewById(R.id.ib_rgb_diy_txt4);
        presetLabel5 = view.findViewById(R.id.ib_rgb_diy_txt5);

        presetButton1 = view.findViewById(R.id.ib_rgb_diy1);
        presetButton2 = view.findViewById(R.id.ib_rgb_diy2);
        presetButton3 = view.findViewById(R.id.ib_rgb_diy3);
        presetButton4 = view.findViewById(R.id.ib_rgb_diy4);
        presetButton5 = view.findViewById(R.id.ib_rgb_diy5);


        presetImage1 = view.findViewById(R.id.ib_rgb_diy_img1);
        presetImage2 = view.findViewById(R.id.ib_rgb_diy_img2);
        presetImage3 = view.findViewById(R.id.ib_rgb_diy_img3);
        presetImage4 = view.findViewById(R.id.ib_rgb_diy_img4);
        presetImage5 = view.findViewById(R.id.ib_rgb_diy_img5);

        colorWheel.setListener(colorWheelListener);
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessChangeListener);

        presetButton1.setOnClickListener(presetClickListener);
        presetButton2.setOnClickListener(presetClickListener);
        presetButton3.setOnClickListener(presetClickListener);
        presetButton4.setOnClickListener(presetClickListener);
        presetButton5.setOnClickListener(presetClickListener);

        presetButton1.setOnLongClickListener(presetLongClickListener);
        presetButton2.setOnLongClickListener(presetLongClickListener);
        presetButton3.setOnLongClickListener(presetLongClickListener);
        presetButton4.setOnLongClickListener(presetLongClickListener);
        presetButton5.setOnLongClickListener(presetLongClickListener);

        // The swatch shares the preset click listener, whose tv_rgb_color branch opens the picker.
        colorView.setOnClickListener(presetClickListener);
    }

    /**
     * -2 marks a missing slot; -1 could not serve, because it is the int value of opaque white,
     * this field's starting colour.
     */
    private void recallPreset(int index) {
        int c = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + index, -2);
        int j = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + index, -2);

        if (c == -2 || j == -2) {
            Toast.makeText(getActivity(), ResourceIds4.noPresetSaved, Toast.LENGTH_SHORT).show();
            return;
        }

        // color is set before setProgress, so the slider callback, which fires with fromUser false
        // when the value changes, scales the recalled colour. The explicit send below is the only
        // one.
        this.color = c;
        int progress = j;
        brightnessSeekBar.setProgress(progress);

        float f = j / 255f;
        brightnessLabel.setText(String.valueOf(Math.round(100f * f)) + "%");

        colorWheel.setColor(c);
        colorWheel.setColor(c);

        // The swatch and the device get the colour scaled by the stored progress, sent as final.
        int color = ColorUtils.applyBrightness(c, f);
        colorView.setColor(color);
        getTabActivity().sendColor(color, true);
    }

    private void refreshPreset(int index, ImageView imageView, TextView textView) {
        int savedColor = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + index, -2);
        int savedBrightness = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + index, -2);

        // An empty slot shows a 200x200 bitmap of colour int 0 and keeps its old label. A filled
        // slot shows the unscaled colour with the stored progress as a percent, e.g. 255 gives
        // 100%.
        if (savedColor == -2 || savedBrightness == -2) {
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, 0));
        } else {
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, savedColor));

            float brightnessFraction = (savedBrightness) / 255f;
            textView.setText(String.valueOf(Math.round(100f * brightnessFraction)) + "%");
        }
    }

    private void openColorPicker() {
        // The popup starts from the current unscaled colour and reports back through the two
        // overrides below.
        ColorPickerPopup pickerPopup = new ColorPickerPopup(activity, color){
            @Override
            public void onConfirm(int r, int g, int b) {
                // Confirm replaces the stored colour and moves the wheel, swatch and slider to it.
                // The slider takes the picked colour's brightness, e.g. 0.4 gives progress 102,
                // and if that value changes, the slider callback repaints the swatch with that
                // scaling. The colour sent here is the picked one, unscaled, as final.
                RgbFragment.this.color = Color.rgb(r, g, b);
                RgbFragment.this.colorWheel.setColor(RgbFragment.this.color);
                RgbFragment.this.colorView.setColor(RgbFragment.this.color);
                RgbFragment.this.brightnessSeekBar.setProgress(Math.round(255 * ColorUtils.brightnessOfRgb(r, g, b)));
                RgbFragment.this.getTabActivity().sendColor(RgbFragment.this.color, true);
            }

            @Override
            public void onColorChanged(int r, int g, int b) {
                int c = Color.rgb(r, g, b);
                RgbFragment.this.getTabActivity().sendColor(c, false);
            }
        };
        // The popup is shown at the anchor view bound in bindViews.
        pickerPopup.showPopup(pickerAnchor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout parameters are not resolved
        // against container.
        return inflater.inflate(ResourceIds.fragmentRgb, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views must be bound before loadDeviceState sets the swatch, wheel and slider.
        bindViews(view);
        loadDeviceState();
    }
}
