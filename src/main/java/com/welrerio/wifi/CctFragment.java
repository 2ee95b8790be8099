/*
 * Drives a two-channel white light from a temperature control and a brightness slider, and keeps
 * five preset slots. Its state is the temperature field (a 0 to 1 mix) and the slider progress
 * divided by 255. Every control change splits these two values into channel levels in
 * sendCctValues and hands them to the tab activity's sendCct. A long press stores the pair in
 * AppSettings and a tap restores it. onViewCreated binds the views first, then draws the presets,
 * then reads the connected device, because the later steps use the bound fields.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.CCTTemperatureView;
import com.welrerio.wifi.view.RoundedImageView;

import utils.BitmapUtils;
import app.util.ColorUtils;

import app.user.AppSettings;

public class CctFragment extends BaseFragment {

    /**
     * Current mix as a fraction: sendCctValues gives the ww channel this share of the level and wc
     * the rest, and savePreset stores this value.
     */
    private float temperature = 0.5f; // 0:1 暖=>白
    private CCTTemperatureView temperatureView;
    private BorderTextView colorPreview;
    private SeekBar brightnessSeekBar;
    private TextView brightnessLabel;
    private TextView brightnessPercentLabel;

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
     * A long press writes the current mix into the slot of the pressed button; returning true
     * consumes the event, so the click listener does not also recall that slot.
     */
    View.OnLongClickListener presetLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.temp_diy_1) {
                savePreset(1, presetImage1, presetLabel1);
            } else if (v.getId() == R.id.temp_diy_2) {
                savePreset(2, presetImage2, presetLabel2);
            } else if (v.getId() == R.id.temp_diy_3) {
                savePreset(3, presetImage3, presetLabel3);
            } else if (v.getId() == R.id.temp_diy_4) {
                savePreset(4, presetImage4, presetLabel4);
            } else if (v.getId() == R.id.temp_diy_5) {
                savePreset(5, presetImage5, presetLabel5);
            }
            return true;
        }
    };

    /**
     * A tap restores the slot of the pressed button; ids outside the five slots are ignored.
     */
    View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.temp_diy_1) {
                recallPreset(1);
            } else if (v.getId() == R.id.temp_diy_2) {
                recallPreset(2);
            } else if (v.getId() == R.id.temp_diy_3) {
                recallPreset(3);
            } else if (v.getId() == R.id.temp_diy_4) {
                recallPreset(4);
            } else if (v.getId() == R.id.temp_diy_5) {
                recallPreset(5);
            }
        }
    };

    SeekBar.OnSeekBarChangeListener brightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress over 255 is rounded to a percent, e.g. 128 gives 50%. The label follows
            // every change, including programmatic setProgress calls, which arrive with fromUser
            // false.
            int i = Math.round(100f * (progress / 255f)) ;
            float f = progress / 255f;
            brightnessLabel.setText(i + "%");

            // Only user drags send to the device, marked unfinished; programmatic changes from
            // recallPreset or loadDeviceState are not sent again here.
            if(fromUser) {
                sendCctValues(temperature, f, false);
                brightnessPercentLabel.setText(Math.round(100f * f) + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Releasing the thumb sends the level once more with finished set to true, so the last
        // value of a drag is flagged as complete.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float f = seekBar.getProgress() / 255f;

            brightnessLabel.setText(String.valueOf(Math.round(100f * f)) + "%");

            sendCctValues(temperature, f, true);
            brightnessPercentLabel.setText(Math.round(100f * f) + "%");
        }
    };

    CCTTemperatureView.OnTemperatureListener temperatureChangeListener = new CCTTemperatureView.OnTemperatureListener() {
        @Override
        public void onTemperatureChanged(float temperature, boolean dragging) {
            // The slider's current level scales the mix, so a temperature change leaves brightness
            // as it is.
            float brightness = brightnessSeekBar.getProgress() / 255f;
            // Example: temperature 0.3 at progress 128 gives wc = round(0.7*128) = 90 and ww =
            // round(0.3*128) = 38, so the stored mix becomes 38/128 = 0.296875. The two unrounded
            // parts add up to the progress, which is at least 1, so at least one channel rounds to
            // 1 or more and the divisor is not zero.
            if(brightness > 0) {
                // use the temperature the rounded channel values actually produce
                int wc = Math.round((1f - temperature) * brightness * 255);
                int ww = Math.round(temperature * brightness * 255);
                CctFragment.this.temperature =  (1f * ww / (wc + ww));
            } else {
                // At zero brightness both channels would round to 0, so the raw value is kept
                // instead of dividing by zero.
                CctFragment.this.temperature = temperature;
            }
            updatePreview(CctFragment.this.temperature);
            // The listener's second argument is passed straight into the finished flag.
            sendCctValues(CctFragment.this.temperature, brightness, dragging);
        }
    };

    /**
     * Slot n is stored under two keys ending in n: the float mix and the raw slider progress, not
     * the percent. The slot's thumbnail and label are then redrawn from the stored values.
     */
    private void savePreset(int index, ImageView imageView, TextView textView) {
        AppSettings.getInstance().putFloat("F_CCT_TEMP_DIY_PROGRESS_" + index, temperature);
        AppSettings.getInstance().putInt("F_CCT_TEMP_DIY_LIGHT_" + index, brightnessSeekBar.getProgress());
        refreshPreset(index, imageView, textView);
    }

    private void loadDeviceState() {
        // Only the device that pickConnected returns is read; with none, or one that has no state
        // yet, the controls keep their current values.
        BaseDeviceInfo device = BaseDeviceInfo.pickConnected(CctFragment.this.getTabActivity().getDeviceInfos());
        if(device == null) return;
        if(device.getDeviceState() == null) return;

        // Only a device reporting CCT mode is applied. The two levels are summed to give the
        // slider progress, and the cool share gives the mix: whiteLevel 60 and brightness 40 give
        // progress 100 and temperature 0.4. When both are 0, the previous temperature stays.
        if(device.getStatusModeType() == BaseDeviceInfo.StatusModeType.StatusModeType_CCT) {
            int warm = device.getWhiteLevel();
            int cool = device.getBrightness();
            float bri = warm + cool;
            if (bri > 0) temperature = 1f * cool / bri;
            this.temperatureView.setProgress(temperature);
            // setProgress fires the slider listener with fromUser false, which updates the label
            // without sending anything back to the device.
            this.brightnessSeekBar.setProgress(Math.round(bri));
            updatePreview(temperature);
        }
    }

    /**
     * Redraws all five slot thumbnails from stored values, pairing each slot number with its own
     * image and label.
     */
    private void refreshPresets() {
        refreshPreset(1, presetImage1, presetLabel1);
        refreshPreset(2, presetImage2, presetLabel2);
        refreshPreset(3, presetImage3, presetLabel3);
        refreshPreset(4, presetImage4, presetLabel4);
        refreshPreset(5, presetImage5, presetLabel5);
    }

    private void bindViews(View view) {
        colorPreview = view.findViewById(R.id.tv_color_preview);
        temperatureView = view.findViewById(R.id.temperature_view);
        brightnessLabel = view.findViewById(R.id.tv_progress);
        brightnessPercentLabel = view.findViewById(R.id.tv_progress_two);
        brightnessSeekBar = view.findViewById(R.id.sb_brightness);

        // Integer arithmetic truncates here, e.g. 128*100/255 = 50, while updatePreview rounds a
        // float division.
        brightnessPercentLabel.setText(brightnessSeekBar.getProgress() * 100 / 255 + "%");

        presetLabel1 = view.findViewById(R.id.temp_diy_txt_1);
        presetLabel2 = view.findViewById(R.id.temp_diy_txt_2);
        presetLabel3 = view.findViewById(R.id.temp_diy_txt_3);
        presetLabel4 = view.findViewById(R.id.temp_diy_txt_4);
        presetLabel5 = view.findViewById(R.id.temp_diy_txt_5);

        presetButton1 = view.findViewById(R.id.temp_diy_1);
        presetButton2 = view.findViewById(R.id.temp_diy_2);
        presetButton3 = view.findViewById(R.id.temp_diy_3);
        presetButton4 = view.findViewById(R.id.temp_diy_4);
        presetButton5 = view.findViewById(R.id.temp_diy_5);

        presetImage1 = view.findViewById(R.id.temp_diy_img_1);
        presetImage2 = view.findViewById(R.id.temp_diy_img_2);
        presetImage3 = view.findViewById(R.id.temp_diy_img_3);
        presetImage4 = view.findViewById(R.id.temp_diy_img_4);
        presetImage5 = view.findViewById(R.id.temp_diy_img_5);

        // Listeners are attached only after every field is bound, since each callback touches
        // several of these views.
        temperatureView.setOnTemperatureListener(temperatureChangeListener);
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
    }

    /**
     * Both keys must exist for slot index, with -1 meaning missing; otherwise a toast is shown and
     * nothing changes.
     */
    private void recallPreset(int index) {
        float savedTemperature = AppSettings.getInstance().getFloat("F_CCT_TEMP_DIY_PROGRESS_" + index, -1f);
        int savedBrightness = AppSettings.getInstance().getInt("F_CCT_TEMP_DIY_LIGHT_" + index, -1);

        if (savedTemperature == -1f || savedBrightness == -1) {
            Toast.makeText(getActivity(), ResourceIds4.noPresetSaved, Toast.LENGTH_SHORT).show();
            return;
        }

        // temperature is set before setProgress. The slider change arrives with fromUser false and
        // sends nothing, so only the explicit sendCctValues below reaches the device, once and
        // marked finished.
        temperature = savedTemperature;
        float brightnessFraction = savedBrightness / 255f;

        brightnessLabel.setText(String.valueOf(Math.round(100f * brightnessFraction)) + "%");

        brightnessSeekBar.setProgress(savedBrightness);
        updatePreview(savedTemperature);

        // The stored mix is used as it is, without the rounding snap that the temperature listener
        // applies.
        temperatureView.setProgress(temperature);
        sendCctValues(temperature, brightnessFraction, true);
    }

    /**
     * 发送亮度和色温数据
     * @param temperature 色温
     * @param brightness 亮度
     * @param finished 发送完成判断 (拖动结束为 true)
     */
    private void sendCctValues(float temperature, float brightness, boolean finished) {
        // brightness*255 is the total level and temperature is the ww share: temperature 0.25 at
        // brightness 1.0 gives wc = round(191.25) = 191 and ww = round(63.75) = 64.
        int wc = Math.round((1f - temperature) * brightness * 255);
        int ww = Math.round(temperature * brightness * 255);

        getTabActivity().sendCct(wc, ww, finished);
    }

    private void updatePreview(float temperature) {
        // The 0 to 1 mix is passed through ColorUtils.mapRange onto 2800 to 6500, cast to an int
        // Kelvin value and turned into the preview colour.
        int color = (int)ColorUtils.mapRange(0f, 1f, 2800f, 6500f, temperature);
        colorPreview.setBackgroundColor(ColorUtils.kelvinToColor(color));
        // The percent under the preview is also refreshed from the slider, e.g. progress 128 gives
        // 50%.
        brightnessPercentLabel.setText(Math.round(brightnessSeekBar.getProgress() * 100 / 255f) + "%");
    }

    private void refreshPreset(int index, ImageView image, TextView label) {
        // Uses the same keys and -1 defaults as savePreset and recallPreset.
        float temperature = AppSettings.getInstance().getFloat("F_CCT_TEMP_DIY_PROGRESS_" + index, -1f);
        int brightness = AppSettings.getInstance().getInt("F_CCT_TEMP_DIY_LIGHT_" + index, -1);
        int color = (int)ColorUtils.mapRange(0, 1f, 2800, 6500, temperature);
        // An empty slot gets a 200x200 bitmap of colour int 0 and its label is left untouched; a
        // filled slot shows its Kelvin preview and the stored progress as a percent.
        if (temperature == -1f || brightness == -1) {
            image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, 0));
        } else {
            image.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, ColorUtils.kelvinToColor(color)));
            float brightnessFraction = (brightness) / 255f;
            label.setText(String.valueOf(Math.round(100f * brightnessFraction)) + "%");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout parameters are not resolved
        // against container.
        return inflater.inflate(ResourceIds.fragmentCct, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadDeviceState runs last because its setProgress call triggers the slider listener,
        // which writes to labels bound here.
        bindViews(view);
        refreshPresets();
        loadDeviceState();
    }
}
