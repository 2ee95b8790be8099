/*
 * Lets the user pick a color temperature and a brightness, then sends the combined color through
 * the tab activity's sendColor. The wheel listener and the seek bar listener share the colorTemp
 * field and the seek bar's progress. Each recomputes the color from both values, so moving either
 * control keeps the other's setting. Five preset slots keep a temperature and a raw brightness
 * under per-slot AppSettings keys. A tap loads a slot and a long press overwrites it with the
 * current values. The slot thumbnails are redrawn from the stored values whenever the view is
 * created or a slot is saved.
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

import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.ColorTemperatureView;
import com.welrerio.wifi.view.RoundedImageView;

import app.user.AppSettings;
import utils.BitmapUtils;
import app.util.ColorUtils;

// Color temperature picker with brightness and five saved presets
public class ColorTempFragment extends BaseFragment {

    private ColorTemperatureView colorTempView;
    private BorderTextView colorPreview;
    private SeekBar brightnessSeekBar;
    private TextView brightnessPercentText;
    private TextView brightnessText;

    private View presetLayout1;
    private View presetLayout2;
    private View presetLayout3;
    private View presetLayout4;
    private View presetLayout5;

    private RoundedImageView presetImage1;
    private RoundedImageView presetImage2;
    private RoundedImageView presetImage3;
    private RoundedImageView presetImage4;
    private RoundedImageView presetImage5;

    private TextView presetText1;
    private TextView presetText2;
    private TextView presetText3;
    private TextView presetText4;
    private TextView presetText5;

    /**
     * Last temperature chosen on the wheel or loaded from a preset; the seek bar listener reads
     * it, so brightness changes keep this temperature.
     */
    int colorTemp = 5500;

    /**
     * Wheel callback: stores the new temperature, paints the unscaled color into the preview and
     * sends the brightness-scaled color, committing only when the wheel reports the gesture
     * complete.
     */
    ColorTemperatureView.OnColorSelectListener sensor = new ColorTemperatureView.OnColorSelectListener() {
        @Override
        public void onColorSelect(int temperature, boolean complete) {
            colorTemp = temperature;
            int color = ColorUtils.temperatureToColor(temperature);
            colorPreview.setBackgroundColor(color);

            // Integer division truncates, so progress 254 shows 25400 / 255 = 99%, while the
            // rounded value below gives 100%.
            brightnessText.setText(brightnessSeekBar.getProgress() * 100 / 255 + "%");

            // Rounds progress over 255 to a whole percent before scaling, e.g. progress 128 gives
            // 50.196, which rounds to 50 and yields 0.5, so the sent brightness moves in 1% steps.
            float brightnessPercent = (float) Math.round(((float) brightnessSeekBar.getProgress()) / 255.0f * 100.0f) * 0.01f;
            int brightnessColor = ColorUtils.scaleBrightness(color, brightnessPercent);

            applyColor(brightnessColor, complete);
        }
    };

    /**
     * Long press saves the current temperature and brightness into the pressed slot.
     */
    View.OnLongClickListener presetLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == ViewIds.presetLayout1) {
                saveSlot(1, presetImage1, presetText1);
                return true;
            }
            if (view.getId() == ViewIds.presetLayout2) {
                saveSlot(2, presetImage2, presetText2);
                return true;
            }
            if (view.getId() == ViewIds.presetLayout3) {
                saveSlot(3, presetImage3, presetText3);
                return true;
            }
            if (view.getId() == ViewIds.presetLayout4) {
                saveSlot(4, presetImage4, presetText4);
                return true;
            }
            if (view.getId() == ViewIds.presetLayout5) {
                saveSlot(5, presetImage5, presetText5);
                return true;
            }
            // Returns true on every path, including an unknown view, so the long press is consumed
            // and the tap listener on the same layout does not also load the slot.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.colorTempFragment, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        colorPreview = (BorderTextView) view.findViewById(ViewIds.colorPreview);
        colorTempView = (ColorTemperatureView) view.findViewById(ViewIds.colorTempView);
        brightnessPercentText = (TextView) view.findViewById(ViewIds.brightnessPercentText);
        brightnessText = (TextView) view.findViewById(ViewIds.brightnessText);
        brightnessSeekBar = (SeekBar) view.findViewById(ViewIds.brightnessSeekBar);

        // Shows the starting progress before any listener is attached, since nothing else fills
        // this label until the user acts.
        brightnessText.setText(brightnessSeekBar.getProgress() * 100 / 255 + "%");

        presetText1 = (TextView) view.findViewById(ViewIds.presetText1);
        presetText2 = (TextView) view.findViewById(ViewIds.presetText2);
        presetText3 = (TextView) view.findViewById(ViewIds.presetText3);
        presetText4 = (TextView) view.findViewById(ViewIds.presetText4);
        presetText5 = (TextView) view.findViewById(ViewIds.presetText5);

        presetLayout1 = view.findViewById(ViewIds.presetLayout1);
        presetLayout2 = view.findViewById(ViewIds.presetLayout2);
        presetLayout3 = view.findViewById(ViewIds.presetLayout3);
        presetLayout4 = view.findViewById(ViewIds.presetLayout4);
        presetLayout5 = view.findViewById(ViewIds.presetLayout5);

        presetImage1 = (RoundedImageView) view.findViewById(ViewIds.presetImage1);
        presetImage2 = (RoundedImageView) view.findViewById(ViewIds.presetImage2);
        presetImage3 = (RoundedImageView) view.findViewById(ViewIds.presetImage3);
        presetImage4 = (RoundedImageView) view.findViewById(ViewIds.presetImage4);
        presetImage5 = (RoundedImageView) view.findViewById(ViewIds.presetImage5);

        colorTempView.setOnColorSelectListener(sensor);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                float brightnessPercent = (float) Math.round(((float) brightnessSeekBar.getProgress()) / 255.0f * 100.0f) * 0.01f;
                brightnessPercentText.setText(String.valueOf(Math.round(brightnessPercent * 100.0f)) + "%");
                // Programmatic setProgress calls, such as the one in loadSlot, arrive with
                // fromTouch false and only refresh the percent label, so they send nothing.
                if (fromTouch) {
                    int color = ColorUtils.scaleBrightness(ColorUtils.temperatureToColor(colorTemp), brightnessPercent);
                    // Sends uncommitted updates while dragging; onStopTrackingTouch sends the
                    // final committed value.
                    applyColor(color, false);
                    brightnessText.setText(brightnessSeekBar.getProgress() * 100 / 255 + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float brightnessPercent = (float) Math.round(((float) brightnessSeekBar.getProgress()) / 255.0f * 100.0f) * 0.01f;
                brightnessPercentText.setText(String.valueOf(Math.round(brightnessPercent * 100.0f)) + "%");
                int color = ColorUtils.scaleBrightness(ColorUtils.temperatureToColor(colorTemp), brightnessPercent);
                applyColor(color, true);
                brightnessText.setText(brightnessSeekBar.getProgress() * 100 / 255 + "%");
            }
        });

        presetLayout1.setOnClickListener(clickListener);
        presetLayout2.setOnClickListener(clickListener);
        presetLayout3.setOnClickListener(clickListener);
        presetLayout4.setOnClickListener(clickListener);
        presetLayout5.setOnClickListener(clickListener);

        presetLayout1.setOnLongClickListener(presetLongClickListener);
        presetLayout2.setOnLongClickListener(presetLongClickListener);
        presetLayout3.setOnLongClickListener(presetLongClickListener);
        presetLayout4.setOnLongClickListener(presetLongClickListener);
        presetLayout5.setOnLongClickListener(presetLongClickListener);

        // Draws all five slot thumbnails from stored settings once the views exist, since
        // refreshPresetView needs the image and text fields assigned above.
        refreshPresets();
    }

    /**
     * Tap loads the matching slot; ids not listed here are ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == ViewIds.presetLayout1) {
                loadSlot(1);
            } else if (view.getId() == ViewIds.presetLayout2) {
                loadSlot(2);
            } else if (view.getId() == ViewIds.presetLayout3) {
                loadSlot(3);
            } else if (view.getId() == ViewIds.presetLayout4) {
                loadSlot(4);
            } else if (view.getId() == ViewIds.presetLayout5) {
                loadSlot(5);
            }
        }
    };

    private void applyColor(int rgb, boolean commit) {
        getTabActivity().sendColor(rgb, commit);
    }

    /**
     * Reads the slot's temperature and brightness and shows a toast instead of changing anything
     * when either key is missing. It then moves both controls, refreshes the labels and preview,
     * and sends the scaled color committed.
     */
    private void loadSlot(int index) {
        AppSettings settings = AppSettings.getInstance();
        int color = settings.getInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_COLOR_" + index, -1);
        int brightness = settings.getInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_LIGHT_" + index, -1);

        // Missing keys come back as the -1 default, which marks the slot as empty.
        if (color == -1 || brightness == -1) {
            Toast.makeText(getActivity(), StringIds.noSavedPreset, Toast.LENGTH_SHORT).show();
            return;
        }

        float brightnessPercent = (float) Math.round(((float) brightness) / 255.0f * 100.0f) * 0.01f;

        // colorTemp is assigned before the controls move so that any listener fired by these calls
        // already sees the loaded temperature.
        colorTemp = color;
        brightnessSeekBar.setProgress(brightness);
        colorTempView.setColorTemperatrue(color);
        brightnessPercentText.setText(String.valueOf(Math.round(brightnessPercent * 100.0f)) + "%");

        int rgb = ColorUtils.temperatureToColor(colorTemp);
        // The preview shows the unscaled temperature color, matching what the wheel callback
        // paints.
        colorPreview.setBackgroundColor(rgb);
        brightnessText.setText(brightnessSeekBar.getProgress() * 100 / 255 + "%");

        applyColor(ColorUtils.scaleBrightness(rgb, brightnessPercent), true);
    }

    /**
     * Overwrites both keys for the slot with the current temperature and raw seek bar progress,
     * then redraws only that slot.
     */
    private void saveSlot(int index, ImageView preview, TextView label) {
        AppSettings settings = AppSettings.getInstance();
        settings.putInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_COLOR_" + index, colorTemp);
        settings.putInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_LIGHT_" + index, brightnessSeekBar.getProgress());
        refreshPresetView(index, preview, label);
    }

    private void refreshPresets() {
        refreshPresetView(1, presetImage1, presetText1);
        refreshPresetView(2, presetImage2, presetText2);
        refreshPresetView(3, presetImage3, presetText3);
        refreshPresetView(4, presetImage4, presetText4);
        refreshPresetView(5, presetImage5, presetText5);
    }

    /**
     * Fills one slot's thumbnail with the stored temperature color and its label with the rounded
     * brightness percent.
     */
    private void refreshPresetView(int index, ImageView preview, TextView label) {
        AppSettings settings = AppSettings.getInstance();
        int color = settings.getInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_COLOR_" + index, -1);
        int brightness = settings.getInt("FRAGMENT_RGB_TEMP_UNITIZE_DIY_LIGHT_" + index, -1);

        float brightnessPercent = (float) Math.round(((float) brightness) / 255.0f * 100.0f) * 0.01f;

        // An empty slot gets a bitmap filled with color value 0, and its label text is left as it
        // was.
        if (color == -1 || brightness == -1) {
            preview.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, 0));
            return;
        }

        preview.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, ColorUtils.temperatureToColor(color)));
        label.setText(String.valueOf(Math.round(brightnessPercent * 100.0f)) + "%");
    }

}
