/*
 * Runs a color-control screen: the user picks a color on an HSV wheel, sets brightness with a seek
 * bar, taps fixed color swatches, or saves and recalls seven presets kept in AppSettings, and each
 * choice is sent to the device through the tab activity. onViewCreated calls bindViews first,
 * which finds the views and attaches the listeners, then bindDeviceState, which seeds the controls
 * from the first device and draws the preset slots. Every handler shares selectedColor. Value 0
 * routes brightness to sendColor with black plus a level, Color.WHITE (-1) routes it to
 * setBrightnessLevel, and any other value is scaled by brightness and sent as a color. Commands
 * pass finish=false for intermediate values while dragging and finish=true for final ones.
 */
package com.welrerio.wifi;

import android.graphics.Bitmap;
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
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.view.HSVUnitizeColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RGBWColorWheel;
import com.welrerio.wifi.view.RoundedImageView;

import java.util.ArrayList;

import utils.BitmapUtils;
import app.util.ColorUtils;

import app.user.AppSettings;

/**
 * Because the seek bar listener is attached before bindDeviceState and loadPreset call
 * setProgress, those programmatic changes re-run onProgressChanged with fromUser false, which
 * redraws the preview and percent text without sending anything.
 */
public class RgbUnitizeDiyFragment extends BaseFragment {

    // 0 = warm white, -1 = white, anything else = RGB color
    private int selectedColor = Color.WHITE;

    /**
     * Preview swatch showing the brightness-scaled selection; tapping it opens the free color
     * picker.
     */
    private RGBView rgbView;
    private HSVUnitizeColorWheel hsvWheel;
    /**
     * Shows brightness as a percentage of 255, for example progress 128 gives 128/255 = 0.502,
     * shown as 50%.
     */
    private TextView percentText;
    private SeekBar brightnessBar;

    /**
     * Percent captions under the seven preset buttons, filled by refreshPreset from each slot's
     * stored level.
     */
    private TextView presetValue1;
    private TextView presetValue2;
    private TextView presetValue3;
    private TextView presetValue4;
    private TextView presetValue5;
    private TextView presetValue6;
    private TextView presetValue7;

    /**
     * Preset buttons: a tap loads the slot and a long press saves the current selection into it.
     */
    private View presetButton1;
    private View presetButton2;
    private View presetButton3;
    private View presetButton4;
    private View presetButton5;
    private View presetButton6;
    private View presetButton7;

    /**
     * Images drawing each saved preset's color, or a fixed tint for the two special modes.
     */
    private RoundedImageView presetLabel1;
    private RoundedImageView presetLabel2;
    private RoundedImageView presetLabel3;
    private RoundedImageView presetLabel4;
    private RoundedImageView presetLabel5;
    private RoundedImageView presetLabel6;
    private RoundedImageView presetLabel7;

    /**
     * Click targets of the seven fixed swatches; each calls applyColor with its color.
     */
    private View presetContainer1;
    private View presetContainer2;
    private View presetContainer3;
    private View presetContainer4;
    private View presetContainer5;
    private View presetContainer6;
    private View presetContainer7;

    /**
     * Images holding the solid bitmaps of the fixed swatches.
     */
    private RoundedImageView presetImage1;
    private RoundedImageView presetImage2;
    private RoundedImageView presetImage3;
    private RoundedImageView presetImage4;
    private RoundedImageView presetImage5;
    private RoundedImageView presetImage6;
    private RoundedImageView presetImage7;

    /**
     * Found in bindViews but always hidden there; only the HSV wheel is shown and listened to.
     */
    private RGBWColorWheel rgbwWheel;
    /**
     * Anchor view the ColorPickerPopup is shown against.
     */
    private View pickerAnchor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.fragment_rgb_unitize_diy, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before bindDeviceState, which writes to them.
        bindViews(view);
        bindDeviceState();
    }

    private void bindViews(View view) {
        pickerAnchor = view.findViewById(R.id.layout);

        rgbView = (RGBView) view.findViewById(R.id.iv_rgb_color_view);
        hsvWheel = (HSVUnitizeColorWheel) view.findViewById(R.id.hsv_color_wheel);
        rgbwWheel = (RGBWColorWheel) view.findViewById(R.id.rgbw_color_wheel);
        percentText = (TextView) view.findViewById(R.id.txt_percent);
        brightnessBar = (SeekBar) view.findViewById(R.id.sb_brightness);

        presetValue1 = (TextView) view.findViewById(R.id.txt_value_1);
        presetValue2 = (TextView) view.findViewById(R.id.txt_value_2);
        presetValue3 = (TextView) view.findViewById(R.id.txt_value_3);
        presetValue4 = (TextView) view.findViewById(R.id.txt_value_4);
        presetValue5 = (TextView) view.findViewById(R.id.txt_value_5);
        presetValue6 = (TextView) view.findViewById(R.id.txt_value_6);
        presetValue7 = (TextView) view.findViewById(R.id.txt_value_7);

        presetButton1 = view.findViewById(R.id.btn_c1);
        presetButton2 = view.findViewById(R.id.btn_c2);
        presetButton3 = view.findViewById(R.id.btn_c3);
        presetButton4 = view.findViewById(R.id.btn_c4);
        presetButton5 = view.findViewById(R.id.btn_c5);
        presetButton6 = view.findViewById(R.id.btn_c6);
        presetButton7 = view.findViewById(R.id.btn_c7);

        presetLabel1 = (RoundedImageView) view.findViewById(R.id.iv_c1);
        presetLabel2 = (RoundedImageView) view.findViewById(R.id.iv_c2);
        presetLabel3 = (RoundedImageView) view.findViewById(R.id.iv_c3);
        presetLabel4 = (RoundedImageView) view.findViewById(R.id.iv_c4);
        presetLabel5 = (RoundedImageView) view.findViewById(R.id.iv_c5);
        presetLabel6 = (RoundedImageView) view.findViewById(R.id.iv_c6);
        presetLabel7 = (RoundedImageView) view.findViewById(R.id.iv_c7);

        presetContainer1 = view.findViewById(R.id.iv_main_1);
        presetContainer2 = view.findViewById(R.id.iv_main_2);
        presetContainer3 = view.findViewById(R.id.iv_main_3);
        presetContainer4 = view.findViewById(R.id.iv_main_4);
        presetContainer5 = view.findViewById(R.id.iv_main_5);
        presetContainer6 = view.findViewById(R.id.iv_main_6);
        presetContainer7 = view.findViewById(R.id.iv_main_7);

        presetImage1 = (RoundedImageView) view.findViewById(R.id.iv_main_1_iv);
        presetImage2 = (RoundedImageView) view.findViewById(R.id.iv_main_2_iv);
        presetImage3 = (RoundedImageView) view.findViewById(R.id.iv_main_3_iv);
        presetImage4 = (RoundedImageView) view.findViewById(R.id.iv_main_4_iv);
        presetImage5 = (RoundedImageView) view.findViewById(R.id.iv_main_5_iv);
        presetImage6 = (RoundedImageView) view.findViewById(R.id.iv_main_6_iv);
        presetImage7 = (RoundedImageView) view.findViewById(R.id.iv_main_7_iv);

        boolean ufoMode = getTabActivity().getCurrentDevice() instanceof Ctrl_RGBW_UFO_0x04;
        rgbwWheel.setVisibility(View.GONE);
        hsvWheel.setVisibility(View.VISIBLE);
        // Wheel picks and brightness drags both feed selectedColor, so both listeners must be
        // attached before bindDeviceState seeds the state.
        hsvWheel.setListener(wheelListener);
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);

        presetButton1.setOnClickListener(clickListener);
        presetButton2.setOnClickListener(clickListener);
        presetButton3.setOnClickListener(clickListener);
        presetButton4.setOnClickListener(clickListener);
        presetButton5.setOnClickListener(clickListener);
        presetButton6.setOnClickListener(clickListener);
        presetButton7.setOnClickListener(clickListener);

        // Long-press returns true, so the long press is consumed and a save does not also trigger
        // the tap that loads the slot.
        presetButton1.setOnLongClickListener(longPressListener);
        presetButton2.setOnLongClickListener(longPressListener);
        presetButton3.setOnLongClickListener(longPressListener);
        presetButton4.setOnLongClickListener(longPressListener);
        presetButton5.setOnLongClickListener(longPressListener);
        presetButton6.setOnLongClickListener(longPressListener);
        presetButton7.setOnLongClickListener(longPressListener);

        // Shares clickListener with the preset buttons; onClick tells them apart by view id.
        rgbView.setOnClickListener(clickListener);

        // Fixed color swatches
        setupPresetSwatch(presetContainer1, presetImage1, Color.RED);
        setupPresetSwatch(presetContainer2, presetImage2, Color.MAGENTA);
        setupPresetSwatch(presetContainer3, presetImage3, Color.BLUE);
        setupPresetSwatch(presetContainer4, presetImage4, 0xFF00FFFF);
        setupPresetSwatch(presetContainer5, presetImage5, Color.GREEN);
        setupPresetSwatch(presetContainer6, presetImage6, Color.YELLOW);
        setupPresetSwatch(presetContainer7, presetImage7, Color.WHITE);
    }

    /**
     * Translates wheel picks into device commands, each scaled or levelled by the current seek bar
     * position.
     */
    private HSVUnitizeColorWheel.ColorWheelListener wheelListener = new HSVUnitizeColorWheel.ColorWheelListener() {
        @Override
        public void onWhiteSelected(boolean finish) {
            // White mode sends only a brightness level, never an RGB value, so later drags in
            // onProgressChanged also take the setBrightnessLevel branch.
            selectedColor = Color.WHITE;
            // Brightness fraction is progress/255; at progress 255 the factor is 1 and the color
            // passes unchanged.
            int scaleColor = ColorUtils.scaleColor(selectedColor,
                    ((float) brightnessBar.getProgress()) / 255.0F);

            rgbView.setColor(scaleColor);

            getTabActivity().setBrightnessLevel(brightnessBar.getProgress(), finish);
        }

        @Override
        public void onColorSelected(int color, boolean finish) {
            // The unscaled pick is kept so later brightness changes rescale from the original hue,
            // not from an already dimmed color.
            selectedColor = color;

            int scaleColor = ColorUtils.scaleColor(color,
                    ((float) brightnessBar.getProgress()) / 255.0F);

            rgbView.setColor(scaleColor);

            getTabActivity().sendColor(scaleColor, finish);
        }

        @Override
        public void onOffSelected(boolean finish) {
            // Enters the 0 mode: the preview turns black and the device gets black together with
            // the seek bar level as a separate argument.
            selectedColor = 0;
            rgbView.setColor(Color.BLACK);

            getTabActivity().sendColor(Color.BLACK, brightnessBar.getProgress(), finish);
        }
    };

    /**
     * Handles both live dragging and the release of the brightness seek bar, choosing the command
     * from selectedColor.
     */
    SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            float brightness = progress / 255f;
            // Mode 0 keeps the preview black and sends the level on its own, since a scaled color
            // would just be black.
            if (selectedColor == 0) {
                rgbView.setColor(Color.BLACK);
                percentText.setText(Math.round(brightness * 100) + "%");

                // Skips sending when the change came from setProgress in code, so seeding the
                // controls does not send commands to the device.
                if (fromUser)
                    getTabActivity().sendColor(Color.BLACK, progress, false);
            } else {

                int color = ColorUtils.scaleColor(selectedColor, brightness);
                percentText.setText(Math.round(brightness * 100) + "%");

                rgbView.setColor(color);
                if (fromUser) {
                    // Color.WHITE equals -1, so this is white mode; it sends a level instead of a
                    // scaled white.
                    if (selectedColor == Color.WHITE) {
                        getTabActivity().setBrightnessLevel(progress, false);
                    } else {

                        getTabActivity().sendColor(color, false);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the same mode split is repeated with finish=true, so the device receives
            // one final command after the stream of intermediate ones.
            int progress = seekBar.getProgress();
            float brightness = progress / 255f;
            if (selectedColor == 0) {

                rgbView.setColor(Color.BLACK);
                percentText.setText(Math.round(brightness * 100) + "%");

                getTabActivity().sendColor(Color.BLACK, progress, true);
            } else {
                int color = ColorUtils.scaleColor(selectedColor, brightness);
                percentText.setText(Math.round(brightness * 100) + "%");
                rgbView.setColor(color);

                if (selectedColor == Color.WHITE) {
                    getTabActivity().setBrightnessLevel(seekBar.getProgress(), true);
                } else {
                    getTabActivity().sendColor(color, true);
                }

            }
        }
    };
    /**
     * Tapping a preset button loads its slot; tapping the preview opens a free RGB picker seeded
     * with selectedColor.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_c1) {
                loadPreset(1);
                return;
            }
            if (v.getId() == R.id.btn_c2) {
                loadPreset(2);
                return;
            }
            if (v.getId() == R.id.btn_c3) {
                loadPreset(3);
                return;
            }
            if (v.getId() == R.id.btn_c4) {
                loadPreset(4);
                return;
            }
            if (v.getId() == R.id.btn_c5) {
                loadPreset(5);
                return;
            }
            if (v.getId() == R.id.btn_c6) {
                loadPreset(6);
                return;
            } else if (v.getId() == R.id.btn_c7) {
                loadPreset(7);
                return;
            } else if (v.getId() == R.id.iv_rgb_color_view) {

                new ColorPickerPopup(activity, selectedColor) {
                    @Override
                    public void onConfirm(int r, int g, int b) {
                        // Color.rgb always sets full alpha, so pure black becomes 0xFF000000 and
                        // never enters the 0 mode, while 255,255,255 gives -1 and so enters white
                        // mode.
                        int cR = Color.rgb(r, g, b);
                        selectedColor = cR;
                        hsvWheel.setColor(selectedColor);

                        rgbView.setColor(selectedColor);

                        float hsv = ColorUtils.getRgbValue(r, g, b);
                        // setProgress re-runs onProgressChanged, which redraws the preview with
                        // the scaled color and overwrites the unscaled color set just above.
                        brightnessBar.setProgress(Math.round(hsv * 255));

                        // The final command carries the unscaled color; only the seek bar reflects
                        // the value computed by getRgbValue.
                        getTabActivity().sendColor(selectedColor, true);
                    }

                    @Override
                    public void onColorChanged(int r, int g, int b) {
                        // Live updates change selectedColor and stream intermediate colors, but
                        // leave the wheel, preview and seek bar as they were until confirm.
                        int colorBalanced = Color.rgb(r, g, b);
                        selectedColor = colorBalanced;
                        getTabActivity().sendColor(colorBalanced, false);
                    }
                }.showPopup(pickerAnchor);

            }

        }
    };
    /**
     * Maps each preset button to its slot number and the image and caption that show it.
     */
    View.OnLongClickListener longPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.btn_c1) {
                savePreset(1, presetLabel1, presetValue1);
                return true;
            }
            if (view.getId() == R.id.btn_c2) {
                savePreset(2, presetLabel2, presetValue2);
                return true;
            }
            if (view.getId() == R.id.btn_c3) {
                savePreset(3, presetLabel3, presetValue3);
                return true;
            }
            if (view.getId() == R.id.btn_c4) {
                savePreset(4, presetLabel4, presetValue4);
                return true;
            }
            if (view.getId() == R.id.btn_c5) {
                savePreset(5, presetLabel5, presetValue5);
                return true;
            }
            if (view.getId() == R.id.btn_c6) {
                savePreset(6, presetLabel6, presetValue6);
                return true;
            } else if (view.getId() == R.id.btn_c7) {
                savePreset(7, presetLabel7, presetValue7);
                return true;
            }
            // Long presses on other views are also reported as handled.
            return true;

        }
    };

    /**
     * Stores the selected mode or color and the raw seek bar progress under per-slot keys, then
     * redraws only that slot.
     */
    private void savePreset(int position, ImageView imageView, TextView txtValue) {
        AppSettings.getInstance().putInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + position, selectedColor);
        AppSettings.getInstance().putInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + position, brightnessBar.getProgress());

        refreshPreset(position, imageView, txtValue);

    }

    /**
     * Seeds the controls from the first entry of the device list; if the list is empty or that
     * device has no state, the controls keep their defaults and only the presets are drawn.
     */
    private void bindDeviceState() {

        ArrayList<BaseDeviceInfo> deviceinfo = getTabActivity().getDeviceInfos();
        BaseDeviceInfo firstDevice = null;

        if (deviceinfo.size() > 0)
            firstDevice = deviceinfo.get(0);

        if (firstDevice != null && firstDevice.getDeviceState() != null) {
            if (firstDevice.getStatusModeType() == BaseDeviceInfo.StatusModeType.StatusModeType_Warm) {
                selectedColor = 0;
                rgbView.setColor(Color.BLACK);
                hsvWheel.setColor(selectedColor);

                // In warm mode the seek bar takes the device's white level directly.
                brightnessBar.setProgress(firstDevice.getWhiteLevel());
            }
            else if (firstDevice.getStatusModeType() == BaseDeviceInfo.StatusModeType.StatusModeType_CCT) {
                int white = firstDevice.getWhiteLevel();
                int warm = firstDevice.getBrightness();

                // In CCT mode the larger channel picks the mode: white 60 and warm 120 give
                // Color.WHITE, while a tie or a larger white level gives 0.
                if (white < warm) {

                    selectedColor = Color.WHITE;
                    rgbView.setColor(selectedColor);
                    hsvWheel.setColor(selectedColor);

                } else {
                    selectedColor = 0;
                    rgbView.setColor(Color.BLACK);
                    hsvWheel.setColor(selectedColor);
                }
                // The seek bar takes the sum of both channels, so white 100 plus warm 80 gives
                // progress 180; a SeekBar clamps any sum above its max.
                int master = white + warm;
                brightnessBar.setProgress(master);
            }
            else {
                selectedColor = firstDevice.getColor();
                rgbView.setColor(selectedColor);
                hsvWheel.setColor(selectedColor);

                ColorUtils.getColorValue(selectedColor);
                // Progress is the color's value scaled to 0..255, for example 0.5 gives
                // Math.round(127.5) = 128.
                int progress = Math.round(255 * ColorUtils.getColorValue(selectedColor));
                // A zero value would leave the slider at 0%, so it is raised to full brightness
                // instead.
                if (progress == 0)
                    progress = 255;
                brightnessBar.setProgress(progress);
            }
        }

        // Presets
        refreshPreset(1, presetLabel1, presetValue1);
        refreshPreset(2, presetLabel2, presetValue2);
        refreshPreset(3, presetLabel3, presetValue3);
        refreshPreset(4, presetLabel4, presetValue4);
        refreshPreset(5, presetLabel5, presetValue5);
        refreshPreset(6, presetLabel6, presetValue6);
        refreshPreset(7, presetLabel7, presetValue7);
    }

    /**
     * Applies a fixed swatch: the seek bar takes the color's HSV value, and the device receives
     * the full, unscaled color.
     */
    private void applyColor(int color, View clickedView) {
        selectedColor = color;
        hsvWheel.setColor(color);
        rgbView.setColor(color);

        float[] hsv = new float[]{0, 0, 0};
        Color.colorToHSV(color, hsv);
        // Truncates rather than rounds; the fixed swatches all have HSV value 1, so they set
        // progress 255.
        int brightness = (int) (255 * hsv[2]);
        brightnessBar.setProgress(brightness);
        getTabActivity().sendColor(color, true);

    }
    /**
     * Both keys must exist; -2 marks a missing entry, and if either is missing a toast is shown
     * instead.
     */
    private void loadPreset(int presetId) {
        int pColor = AppSettings.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + presetId, -2);
        int pWhite = AppSettings.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + presetId, -2);

        if (pColor != -2 && pWhite != -2) {
            // Set before setProgress, so the onProgressChanged call that follows redraws the
            // preview from the loaded mode rather than the previous one.
            selectedColor = pColor;
            brightnessBar.setProgress(pWhite);
            // Written here too because setProgress does not call the listener when the progress is
            // unchanged.
            percentText.setText(Math.round(pWhite / 255f * 100) + "%");

            hsvWheel.setColor(pColor);

            float brightness = pWhite / 255f;

            // The same three-way mode split as the seek bar: 0 sends black with the level, -1
            // sends a level, and any other value sends the color scaled by the stored brightness.
            if (pColor == 0) {
                getTabActivity().sendColor(Color.BLACK, pWhite, true);
                rgbView.setColor(Color.BLACK);
            } else {
                if (pColor == -1) {
                    getTabActivity().setBrightnessLevel(pWhite, true);
                    rgbView.setColor(pColor);
                    hsvWheel.setColor(pColor);
                } else {
                    hsvWheel.setColor(pColor);
                    int color = ColorUtils.scaleColor(pColor, brightness);
                    rgbView.setColor(color);
                    getTabActivity().sendColor(color, true);
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.fragment_rgb_unitize_diy_no_data, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws a 200 by 200 solid bitmap of the color and makes its container apply that same color
     * when tapped.
     */
    private void setupPresetSwatch(View container, ImageView imageView, int color) {

        Bitmap b = BitmapUtils.createSolidBitmap(200, 200, color);

        imageView.setImageBitmap(b);

        container.setOnClickListener(c -> applyColor(color, c));
    }

    /**
     * Draws a preset slot from storage without changing selectedColor or sending anything.
     */
    private void refreshPreset(int position, ImageView imageView, TextView txtValue) {
        int pColor = AppSettings.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_COLOR_" + position, -2);
        int pWhite = AppSettings.getInstance().getInt("FRAGMENT_RGB_UNITIZE_DIY_LIGHT_" + position, -2);
        // An empty slot gets a transparent image; its caption is left untouched.
        if (pColor == -2 || pWhite == -2) {
            Bitmap b = BitmapUtils.createSolidBitmap(200, 200, Color.TRANSPARENT);

            imageView.setImageBitmap(b);
            return;
        }

        if (pColor == 0) {
            // Mode 0 is shown as a fixed warm tint rather than black, with the caption giving its
            // level, for example 200 shows 78%.
            int c = Color.argb(255, 255, 197, 143);
            Bitmap b = BitmapUtils.createSolidBitmap(200, 200, c);

            imageView.setImageBitmap(b);
            txtValue.setText(Math.round(pWhite / 255f * 100) + "%");
        } else if (pColor == -1) {
            // White mode (-1) is shown as a fixed pale tint.
            int c = Color.argb(255, 230, 245, 250);
            Bitmap b = BitmapUtils.createSolidBitmap(200, 200, c);

            imageView.setImageBitmap(b);
            txtValue.setText(Math.round(pWhite / 255f * 100) + "%");
        } else {
            // Other colors are drawn unscaled; the stored brightness appears only in the caption.
            Bitmap b = BitmapUtils.createSolidBitmap(200, 200, pColor);
            imageView.setImageBitmap(b);
            txtValue.setText(Math.round(pWhite / 255f * 100) + "%");
        }
    }

}
