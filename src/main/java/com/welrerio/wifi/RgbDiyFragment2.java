/*
 * Drives a colour-editing screen made of a hue wheel, a brightness bar and a saturation bar. Their
 * combined colour is previewed in rgbView and sent to the tab activity through sendColor, with the
 * saturation bar's progress and a flag saying whether the change is final. selectedColor holds the
 * unscaled colour, and the brightness bar's progress divided by 255 is applied to it through
 * ColorUtils.scale before preview or send; the picker's live preview is the exception. Five preset
 * slots persist a colour and brightness pair in AppSettings under per-slot keys: a long press
 * saves a slot and a tap restores and sends it. onViewCreated binds the views before
 * syncFromDevice, which writes to them.
 */
package com.welrerio.wifi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ColorPickerPopup;

import app.user.AppSettings;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RoundedImageView;

import utils.BitmapUtils;
import app.util.ColorUtils;

public class RgbDiyFragment2 extends BaseFragment {

    /**
     * Stores the current colour and brightness into the slot whose button was pressed. Returning
     * true consumes the event, so the tap handler does not also run and apply the slot.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == ResIds.V4) saveSlot(1, slot1Image, slot1Text);
            else if (view.getId() == ResIds.W4) saveSlot(2, slot2Image, slot2Text);
            else if (view.getId() == ResIds.X4) saveSlot(3, slot3Image, slot3Text);
            else if (view.getId() == ResIds.Y4) saveSlot(4, slot4Image, slot4Text);
            else if (view.getId() == ResIds.Z4) saveSlot(5, slot5Image, slot5Text);
            return true;
        }
    };
    /**
     * A tap on a slot button restores that slot, and a tap on the rgbView preview, whose id is
     * also handled here, opens the colour picker.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == ResIds.V4) applySlot(1);
            else if (view.getId() == ResIds.W4) applySlot(2);
            else if (view.getId() == ResIds.X4) applySlot(3);
            else if (view.getId() == ResIds.Y4) applySlot(4);
            else if (view.getId() == ResIds.Z4) applySlot(5);
            else if (view.getId() == ResIds.c5) showColorPicker();
        }
    };
    /**
     * Drag updates are sent as non-final with need_action false. onStopTrackingTouch resends the
     * final progress with need_action true, so the receiver gets one closing update.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar changedSeekBar, int progress, boolean fromUser) {
            onSeekBarUpdate(changedSeekBar, progress, false, fromUser);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar stopSeekBar) {
            int progress = stopSeekBar.getProgress();
            onSeekBarUpdate(stopSeekBar, progress, true, true);
        }
    };
    /**
     * Keeps the wheel's colour unscaled and applies the current brightness only to the preview and
     * the sent colour, passing on the wheel's finish flag.
     */
    HSVColorWheel.OnColorChangeListener colorWheelListener = new HSVColorWheel.OnColorChangeListener() {
        @Override
        public void onColorChanged(int color, boolean finish) {
            setSelectedColor(color);
            int hsvColor = ColorUtils.scale(color, (float) brightnessBar.getProgress() / 255);
            rgbView.setColor(hsvColor);
            int saturation = saturationBar.getProgress();
            RgbDiyFragment2.this.getTabActivity().sendColor(hsvColor, saturation, finish);
        }
    };
    private View slot1Button;
    private View slot2Button;
    private View slot3Button;
    private View slot4Button;
    private View slot5Button;
    private TextView slot1Text;
    private TextView slot2Text;
    private TextView slot3Text;
    private TextView slot4Text;
    private TextView slot5Text;
    private RoundedImageView slot1Image;
    private RoundedImageView slot2Image;
    private RoundedImageView slot3Image;
    private RoundedImageView slot4Image;
    private RoundedImageView slot5Image;
    /**
     * The unscaled colour that the brightness fraction is applied to; it stays white until
     * syncFromDevice or a user action replaces it.
     */
    private int selectedColor = Color.WHITE;
    private LinearLayout toolbarLayout;
    private RGBView rgbView;
    private HSVColorWheel colorWheel;
    private TextView valueText1;
    private TextView valueText2;
    private TextView brightnessValueText;
    private TextView saturationValueText;
    private SeekBar brightnessBar;
    private SeekBar saturationBar;
    private LinearLayout colorLayout;
    private View pickerAnchor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.Q0, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Runs after bindViews because it writes to the bars, the wheel and the slot images.
        syncFromDevice();
    }

    /**
     * Writing both keys makes applySlot and refreshSlot treat the slot as saved; the thumbnail and
     * label are then redrawn from the stored values.
     */
    private void saveSlot(int slot, ImageView ivImage, TextView tvText) {
        AppSettings.getInstance().putInt("FRAGMENT_RGB_DIY_COLOR_" + slot, selectedColor);
        AppSettings.getInstance().putInt("FRAGMENT_RGB_DIY_LIGHT_" + slot, brightnessBar.getProgress());
        refreshSlot(slot, ivImage, tvText);
    }

    private void syncFromDevice() {
        // Only the first device in the tab activity's list is read. With no device, or no device
        // state, the controls keep their values and only the slot thumbnails are refreshed.
        BaseDeviceInfo device = getTabActivity().getDeviceInfos().size() > 0 ? getTabActivity().getDeviceInfos().get(0) : null;
        if (device != null && device.getDeviceState() != null) {
            selectedColor = device.getColor();
            rgbView.setColor(selectedColor);
            colorWheel.setColor(selectedColor);
            ColorUtils.getBrightness(selectedColor);
            // Brightness is rebuilt from the device colour and multiplied by 255 into a progress
            // value; a result of 0 is replaced by 255 so the bar does not start at zero.
            int br = Math.round(ColorUtils.getBrightness(selectedColor) * 255);
            if (br == 0) br = 255;
            // A setProgress made in code reaches the listener with fromUser false, so this sync
            // sends nothing back to the device.
            brightnessBar.setProgress(br);
            // The device's white level goes straight into the saturation bar's progress.
            saturationBar.setProgress(device.getWhiteLevel());
        }
        refreshSlot(1, slot1Image, slot1Text);
        refreshSlot(2, slot2Image, slot2Text);
        refreshSlot(3, slot3Image, slot3Text);
        refreshSlot(4, slot4Image, slot4Text);
        refreshSlot(5, slot5Image, slot5Text);
    }

    /**
     * Caches the controls from the inflated layout into the fields that the listeners and the sync
     * code read.
     */
    private void bindViews(View view) {
        toolbarLayout = (LinearLayout) view.findViewById(ResIds.s9);
        rgbView = (RGBView) view.findViewById(ResIds.c5);
        colorWheel = (HSVColorWheel) view.findViewById(ResIds.M4);
        brightnessValueText = (TextView) view.findViewById(ResIds.h5);
        saturationValueText = (TextView) view.findViewById(ResIds.i5);
        valueText1 = (TextView) view.findViewById(ResIds.f5);
        valueText2 = (TextView) view.findViewById(ResIds.g5);
        brightnessBar = (SeekBar) view.findViewById(ResIds.d5);
        saturationBar = (SeekBar) view.findViewById(ResIds.e5);
        slot1Text = (TextView) view.findViewById(ResIds.j5);
        slot2Text = (TextView) view.findViewById(ResIds.k5);
        slot3Text = (TextView) view.findViewById(ResIds.l5);
        slot4Text = (TextView) view.findViewById(ResIds.m5);
        slot5Text = (TextView) view.findViewById(ResIds.n5);
        slot1Button = view.findViewById(ResIds.V4);
        slot2Button = view.findViewById(ResIds.W4);
        slot3Button = view.findViewById(ResIds.X4);
        slot4Button = view.findViewById(ResIds.Y4);
        slot5Button = view.findViewById(ResIds.Z4);
        slot1Image = (RoundedImageView) view.findViewById(ResIds.O4);
        slot2Image = (RoundedImageView) view.findViewById(ResIds.P4);
        slot3Image = (RoundedImageView) view.findViewById(ResIds.Q4);
        slot4Image = (RoundedImageView) view.findViewById(ResIds.R4);
        slot5Image = (RoundedImageView) view.findViewById(ResIds.S4);
        colorLayout = (LinearLayout) view.findViewById(ResIds.ya);
        pickerAnchor = view.findViewById(ResIds.V5);

        // Both seek bars share one listener, which tells them apart by id in onSeekBarUpdate; the
        // slot buttons likewise share the click and long-click listeners.
        colorWheel.setListener(colorWheelListener);
        brightnessBar.setOnSeekBarChangeListener(seekBarListener);
        saturationBar.setOnSeekBarChangeListener(seekBarListener);
        slot1Button.setOnClickListener(clickListener);
        slot2Button.setOnClickListener(clickListener);
        slot3Button.setOnClickListener(clickListener);
        slot4Button.setOnClickListener(clickListener);
        slot5Button.setOnClickListener(clickListener);
        slot1Button.setOnLongClickListener(longClickListener);
        slot2Button.setOnLongClickListener(longClickListener);
        slot3Button.setOnLongClickListener(longClickListener);
        slot4Button.setOnLongClickListener(longClickListener);
        slot5Button.setOnLongClickListener(longClickListener);
        rgbView.setOnClickListener(clickListener);
    }

    private void applySlot(int slot) {
        // -2 marks a slot that has never been saved
        int color = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + slot, -2);
        int light = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + slot, -2);
        // If either key is missing, the slot was never saved, so only a toast is shown and nothing
        // is sent.
        if (color == -2 || light == -2) {
            Toast.makeText(getActivity(), ResourceIds4.V4, Toast.LENGTH_SHORT).show();
        } else {
            // selectedColor is assigned before setProgress because the programmatic progress
            // change reaches onSeekBarUpdate, which previews selectedColor. Since fromUser is
            // false there, nothing is sent, so the only send is the final one below.
            selectedColor = color;
            brightnessBar.setProgress(light);
            float f = light / 255.0f;
            // For example, light 191 gives 191/255 ≈ 0.749, which rounds to 75 and is shown as
            // "75%".
            int h = Math.round(f * 100);
            brightnessValueText.setText((h) + "%");
            colorWheel.setColor(color);
            colorWheel.setColor(selectedColor);
            int hsvColor = ColorUtils.scale(selectedColor, f);
            rgbView.setColor(hsvColor);
            int saturation = saturationBar.getProgress();
            // The colour is sent as final, with the current saturation bar value rather than a
            // stored one, because slots keep only colour and brightness.
            getTabActivity().sendColor(hsvColor, saturation, true);
        }
    }

    /**
     * need_action becomes the final flag passed to sendColor. When fromUser is false, as after a
     * programmatic setProgress, only the label and preview are refreshed and nothing is sent.
     */
    private void onSeekBarUpdate(SeekBar changedSeekBar, int progress, boolean need_action, boolean fromUser) {
        if (changedSeekBar.getId() == ResIds.d5) {
            // For example, progress 128 gives 0.502, which is shown as "50%", and selectedColor is
            // scaled by 0.502 for both preview and send.
            float f = progress / 255.0f;
            int h = Math.round(f * 100);
            brightnessValueText.setText(String.valueOf(h) + "%");
            int hsvColor = ColorUtils.scale(selectedColor, f);
            rgbView.setColor(hsvColor);
            if (fromUser) {
                int saturation = saturationBar.getProgress();
                RgbDiyFragment2.this.getTabActivity().sendColor(hsvColor, saturation, need_action);
            }
        } else if (changedSeekBar.getId() == ResIds.e5) {
            // The label uses the same mapping from 0 to 255 onto a percentage, but sendColor
            // receives the raw progress, not the percentage.
            float f = progress / 255.0f;
            int s = Math.round(f * 100);
            saturationValueText.setText(String.valueOf(s) + "%");
            if (fromUser) {
                int brightness = brightnessBar.getProgress();
                // Brightness is applied again so that a saturation change still sends the
                // brightness-scaled colour.
                int hsvColor = ColorUtils.scale(selectedColor, brightness / 255.0f);
                RgbDiyFragment2.this.getTabActivity().sendColor(hsvColor, progress, need_action);
            }
        }
    }

    private void refreshSlot(int slot, ImageView ivImage, TextView tvText) {
        // -2 is the same unsaved marker that applySlot checks.
        int color = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + slot, -2);
        int light = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + slot, -2);
        if (color == -2 || light == -2) {
            // An unsaved slot shows a fully transparent 200×200 bitmap, and its label is left as
            // it was.
            Bitmap bitmap = BitmapUtils.createSolid(200, 200, Color.argb(0, 0, 0, 0));
            ivImage.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = BitmapUtils.createSolid(200, 200, color);
            ivImage.setImageBitmap(bitmap);
            // The label shows the saved brightness as a percentage; for example, 255 becomes
            // "100%".
            int percent = Math.round(light / 255.0f * 100);
            tvText.setText((percent) + "%");
        }
    }

    private void showColorPicker() {
        // The popup starts from the unscaled selectedColor, not from the brightness-scaled
        // preview.
        ColorPickerPopup popup = new ColorPickerPopup(activity, selectedColor) {
            @Override
            public void onConfirm(int r, int g, int b) {
                // The confirmed colour is split into HSV. Its value becomes the brightness
                // progress and is then reset to 1, so selectedColor stays unscaled; for example, a
                // value of 0.5 gives light 128 (127.5 rounded).
                int color = Color.rgb(r, g, b);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                int light = Math.round(hsv[2] * 255);
                hsv[2] = 1f;
                // selectedColor is set before setProgress because the listener that setProgress
                // triggers previews selectedColor.
                setSelectedColor(Color.HSVToColor(hsv));
                colorWheel.setColor(selectedColor);
                brightnessBar.setProgress(light);
                int hsvColor = ColorUtils.scale(selectedColor, light / 255.0f);
                rgbView.setColor(hsvColor);
                int saturation = saturationBar.getProgress();
                getTabActivity().sendColor(hsvColor, saturation, true);
            }

            @Override
            public void onColorChanged(int r, int g, int b) {
                // Live changes inside the popup are sent unscaled and non-final. They leave
                // selectedColor, the wheel and the bars untouched until onConfirm.
                int color = Color.rgb(r, g, b);
                int saturation = saturationBar.getProgress();
                getTabActivity().sendColor(color, saturation, false);
            }
        };
        popup.showPopup(pickerAnchor);
    }

    /**
     * Only the field changes here, so callers update the wheel and the preview themselves.
     */
    private void setSelectedColor(int color) {
        selectedColor = color;
    }
}
