/*
 * Drives a colour screen for a light. An HSV wheel picks the colour, a seek bar treated as 0-255
 * sets brightness, seven preset swatches send fixed colours, and seven slots store and recall a
 * colour together with a brightness. lastSelectedColor holds the undimmed colour last chosen and
 * the slider holds the brightness; the wheel, slider and slot paths combine the two through
 * ColorUtils.applyBrightness, while presets and picker results are sent as chosen. The constructor
 * builds the listeners, and onViewCreated attaches them, draws the swatches and then calls
 * loadDeviceInfo to seed the controls and draw the slots. Slots persist in AppSettings under
 * FRAGMENT_RGB_DIY_COLOR_n and FRAGMENT_RGB_DIY_LIGHT_n; a long press saves a slot and a tap
 * restores and sends it.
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

import app.user.AppSettings;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.RoundedImageView;

import utils.BitmapUtils;
import app.util.ColorUtils;

/**
 * Extends BaseFragment and relies on it for getTabActivity(), which supplies the device list and
 * sendColor, and for the activity field passed to the colour picker.
 */
public class RgbDiyFragment extends BaseFragment {
    private TextView button1Text;
    private TextView button2Text;
    private TextView button3Text;
    private TextView button4Text;
    private TextView button5Text;
    private TextView button6Text;
    private TextView button7Text;
    private View c_Red;
    private View c_Green;
    private View c_Blue;
    private View c_Purple;
    private View c_Orange;
    private View c_Yellow;
    private View c_White;
    private RoundedImageView colorDisplayButton7;
    private RGBView colorRgbView;
    private RoundedImageView colorsDisplayButton6;
    private RoundedImageView colorsDisplayButton1;
    private RoundedImageView colorsDisplayButton2;
    private RoundedImageView colorsDisplayButton3;
    private RoundedImageView colorsDisplayButton4;
    private RoundedImageView colorsDisplayButton5;
    private RoundedImageView image_Red;
    private RoundedImageView image_Green;
    private RoundedImageView image_Blue;
    private RoundedImageView image_Purple;
    private RoundedImageView image_Orange;
    private RoundedImageView image_Yellow;
    private RoundedImageView image_White;
    private HSVColorWheel myColor;
    private SeekBar myLight;
    /**
     * -1 is the int value of Color.WHITE, so until a device, preset, wheel move or slot sets this
     * field, saving a slot stores opaque white.
     */
    private int lastSelectedColor = -1;

    private TextView percent;

    private View slotButton1;
    private View slotButton2;
    private View slotButton3;
    private View slotButton4;
    private View slotButton5;
    private View slotButton6;
    private View slotButton7;

    /**
     * The view the colour picker popup is shown against; it is found by id in onViewCreated.
     */
    private View popupAnchor;

    /**
     * One click listener shared by the seven slot buttons and colorRgbView; onViewClicked tells
     * them apart by view id.
     */
    View.OnClickListener slotClickListener;

    /**
     * Brightness listener. Progress is divided by 255, so the code treats the slider's range as 0
     * to 255, which gives brightness 0.0 to 1.0.
     */
    SeekBar.OnSeekBarChangeListener brightnessChange;

    HSVColorWheel.OnColorChangeListener colorChangedListener;

    /**
     * Shared by the seven slot buttons; it saves into the pressed slot.
     */
    View.OnLongClickListener slotButtonLongClickListener;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; passing the container still lets the root's layout parameters resolve.
        return layoutInflater.inflate(LayoutIds.fragmentRgbDiy, viewGroup, false);
    }


    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.popupAnchor = view.findViewById(ViewIds.popupAnchor);
        this.colorRgbView = (RGBView) view.findViewById(ViewIds.colorRgbView);
        this.myColor = (HSVColorWheel) view.findViewById(ViewIds.myColor);
        this.percent = (TextView) view.findViewById(ViewIds.percent);
        this.myLight = (SeekBar) view.findViewById(ViewIds.myLight);
        this.button1Text = (TextView) view.findViewById(ViewIds.button1Text);
        this.button2Text = (TextView) view.findViewById(ViewIds.button2Text);
        this.button3Text = (TextView) view.findViewById(ViewIds.button3Text);
        this.button4Text = (TextView) view.findViewById(ViewIds.button4Text);
        this.button5Text = (TextView) view.findViewById(ViewIds.button5Text);
        this.button6Text = (TextView) view.findViewById(ViewIds.button6Text);
        this.button7Text = (TextView) view.findViewById(ViewIds.button7Text);
        this.slotButton1 = view.findViewById(ViewIds.slotButton1);
        this.slotButton2 = view.findViewById(ViewIds.slotButton2);
        this.slotButton3 = view.findViewById(ViewIds.slotButton3);
        this.slotButton4 = view.findViewById(ViewIds.slotButton4);
        this.slotButton5 = view.findViewById(ViewIds.slotButton5);
        this.slotButton6 = view.findViewById(ViewIds.slotButton6);
        this.slotButton7 = view.findViewById(ViewIds.slotButton7);
        this.colorsDisplayButton1 = (RoundedImageView) view.findViewById(ViewIds.colorsDisplayButton1);
        this.colorsDisplayButton2 = (RoundedImageView) view.findViewById(ViewIds.colorsDisplayButton2);
        this.colorsDisplayButton3 = (RoundedImageView) view.findViewById(ViewIds.colorsDisplayButton3);
        this.colorsDisplayButton4 = (RoundedImageView) view.findViewById(ViewIds.colorsDisplayButton4);
        this.colorsDisplayButton5 = (RoundedImageView) view.findViewById(ViewIds.colorsDisplayButton5);
        this.colorsDisplayButton6 = (RoundedImageView) view.findViewById(ViewIds.colorsDisplayButton6);
        this.colorDisplayButton7 = (RoundedImageView) view.findViewById(ViewIds.colorDisplayButton7);
        this.c_Red = view.findViewById(ViewIds.c_Red);
        this.c_Purple = view.findViewById(ViewIds.c_Purple);
        this.c_Blue = view.findViewById(ViewIds.c_Blue);
        this.c_Yellow = view.findViewById(ViewIds.c_Yellow);
        this.c_Green = view.findViewById(ViewIds.c_Green);
        this.c_Orange = view.findViewById(ViewIds.c_Orange);
        this.c_White = view.findViewById(ViewIds.c_White);
        this.image_Red = (RoundedImageView) view.findViewById(ViewIds.image_Red);
        this.image_Purple = (RoundedImageView) view.findViewById(ViewIds.image_Purple);
        this.image_Blue = (RoundedImageView) view.findViewById(ViewIds.image_Blue);
        this.image_Yellow = (RoundedImageView) view.findViewById(ViewIds.image_Yellow);
        this.image_Green = (RoundedImageView) view.findViewById(ViewIds.image_Green);
        this.image_Orange = (RoundedImageView) view.findViewById(ViewIds.image_Orange);
        this.image_White = (RoundedImageView) view.findViewById(ViewIds.image_White);
        // The listeners already exist because the constructor built them. They are attached only
        // after every findViewById above, so any callback that fires finds its views assigned.
        myColor.setListener(this.colorChangedListener);
        myLight.setOnSeekBarChangeListener(this.brightnessChange);

        this.slotButton1.setOnClickListener(this.slotClickListener);
        this.slotButton2.setOnClickListener(this.slotClickListener);
        this.slotButton3.setOnClickListener(this.slotClickListener);
        this.slotButton4.setOnClickListener(this.slotClickListener);
        this.slotButton5.setOnClickListener(this.slotClickListener);
        this.slotButton6.setOnClickListener(this.slotClickListener);
        this.slotButton7.setOnClickListener(this.slotClickListener);

        this.slotButton1.setOnLongClickListener(this.slotButtonLongClickListener);
        this.slotButton2.setOnLongClickListener(this.slotButtonLongClickListener);
        this.slotButton3.setOnLongClickListener(this.slotButtonLongClickListener);
        this.slotButton4.setOnLongClickListener(this.slotButtonLongClickListener);
        this.slotButton5.setOnLongClickListener(this.slotButtonLongClickListener);
        this.slotButton6.setOnLongClickListener(this.slotButtonLongClickListener);
        this.slotButton7.setOnLongClickListener(this.slotButtonLongClickListener);

        // colorRgbView shares the slot listener, so a tap on the colour preview goes through
        // onViewClicked and opens the picker popup.
        this.colorRgbView.setOnClickListener(this.slotClickListener);

        // Swatch colours come from the code, not from the view names: c_Purple sends
        // Color.MAGENTA, c_Yellow sends Color.CYAN and c_Orange sends Color.YELLOW.
        bindPresetColor(this.c_Red, this.image_Red, Color.RED);
        bindPresetColor(this.c_Purple, this.image_Purple, Color.MAGENTA);

        bindPresetColor(this.c_Blue, this.image_Blue, Color.BLUE);
        bindPresetColor(this.c_Yellow, this.image_Yellow, Color.CYAN);
        bindPresetColor(this.c_Green, this.image_Green, Color.GREEN);
        bindPresetColor(this.c_Orange, this.image_Orange, Color.YELLOW);
        bindPresetColor(this.c_White, this.image_White, Color.WHITE);
        // Runs last, once all views and listeners are set, because it calls setProgress and
        // setColor on the controls and draws into the slot images.
        loadDeviceInfo();
    }

    /**
     * Stores the undimmed lastSelectedColor and the slider progress as two separate ints, then
     * redraws the slot from the stored values. For example, red at progress 128 saves Color.RED
     * and 128, and the slot shows 50%.
     */
    private void saveSlot(int index, ImageView imageView, TextView textHolder) {

        AppSettings.getInstance().putInt("FRAGMENT_RGB_DIY_COLOR_" + index, this.lastSelectedColor);
        AppSettings.getInstance().putInt("FRAGMENT_RGB_DIY_LIGHT_" + index, this.myLight.getProgress());

        refreshSlot(index, imageView, textHolder);
    }

    /**
     * Seeds the controls from the first entry of the tab activity's device list. If the list is
     * empty or that device has no state, lastSelectedColor and the slider stay as they are; the
     * seven slots are redrawn in every case.
     */
    private void loadDeviceInfo() {
        BaseDeviceInfo deviceInfo;
        if (getTabActivity().getDeviceInfos().size() > 0) {
            deviceInfo = (BaseDeviceInfo) getTabActivity().getDeviceInfos().get(0);
        } else {
            deviceInfo = null;
        }
        if (deviceInfo != null && deviceInfo.getDeviceState() != null) {
            this.lastSelectedColor = deviceInfo.getColor();
            this.colorRgbView.setColor(this.lastSelectedColor);
            this.myColor.setColor(this.lastSelectedColor);
            ColorUtils.getBrightness(this.lastSelectedColor);
            float brightness = ColorUtils.getBrightness(this.lastSelectedColor);
            // Brightness is scaled to the slider's 0-255 range and rounded: 0.5 gives
            // Math.round(127.5f) = 128. A result of 0 becomes 255, so a colour with no brightness
            // starts with the slider at full rather than at zero.
            int role1 = Math.round(255.0f * brightness);
            if (role1 == 0) {
                role1 = 255;
            }
            // A setProgress call from code reports fromUser as false, so if the value changes,
            // brightnessChange only redraws percent and colorRgbView and sends nothing.
            this.myLight.setProgress(role1);
        }
        refreshSlot(1, this.colorsDisplayButton1, this.button1Text);
        refreshSlot(2, this.colorsDisplayButton2, this.button2Text);
        refreshSlot(3, this.colorsDisplayButton3, this.button3Text);
        refreshSlot(4, this.colorsDisplayButton4, this.button4Text);
        refreshSlot(5, this.colorsDisplayButton5, this.button5Text);
        refreshSlot(6, this.colorsDisplayButton6, this.button6Text);
        refreshSlot(7, this.colorDisplayButton7, this.button7Text);
    }

    /**
     * Restores slot slotNum only when both keys were stored; -2 is the default that marks an
     * absent key. lastSelectedColor is set before setProgress so that the listener, if it fires,
     * dims the restored colour rather than the previous one.
     */
    private void applySavedSlot(int slotNum) {
        int savedColor = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + slotNum, -2);
        int savedProgress = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + slotNum, -2);
        if (savedColor != -2 && savedProgress != -2) {
            this.lastSelectedColor = savedColor;
            this.myLight.setProgress(savedProgress);
            float brightness = savedProgress / 255.0f;
            // percent is written here as well, because setProgress does not call the listener when
            // the progress already equals the saved value. For example, saved progress 191 gives
            // 191/255 ≈ 0.749, shown as 75%.
            this.percent.setText(Math.round(100.0f * brightness) + "%");
            this.myColor.setColor(savedColor);
            this.myColor.setColor(savedColor);

            // The colour shown and sent is the saved colour dimmed by the saved brightness, and it
            // is sent with true as the last step of a restore.
            int colorWithLight = ColorUtils.applyBrightness(savedColor, brightness);
            this.colorRgbView.setColor(colorWithLight);
            this.getTabActivity().sendColor(colorWithLight, true);
            return;
        }
        // Reached when either key is absent, e.g. for a slot that was never long-pressed; nothing
        // on screen changes.
        Toast.makeText(getActivity(), StringIds.noSavedColor, Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws the swatch as a 200x200 bitmap of its colour and makes a click select that colour. The
     * slider is set from the HSV value V, which is 1.0 for every preset passed in above, so each
     * click puts progress at 255.
     */
    private void bindPresetColor(View targetView, ImageView imageView, int presetColor) {
        imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, presetColor));
        targetView.setOnClickListener(v -> {
            this.lastSelectedColor = presetColor;
            this.myColor.setColor(presetColor);
            this.colorRgbView.setColor(presetColor);
            float[] hsv = new float[]{0f, 0f, 0f};
            Color.colorToHSV(presetColor, hsv);
            this.myLight.setProgress((int) (255f * hsv[2]));
            // The preset is sent at full colour. Because the setProgress above comes from code,
            // the listener it may trigger sends nothing.
            this.getTabActivity().sendColor(presetColor, true);
        });
    }

    /**
     * Shows the saved colour at full strength, not dimmed, with the brightness as a percent label.
     * An empty slot gets a bitmap of colour 0, which is fully transparent, and its label keeps
     * whatever text it had.
     */
    private void refreshSlot(int slotNum, ImageView imageView, TextView textView) {
        int savedColor = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_COLOR_" + slotNum, -2);
        int savedProgress = AppSettings.getInstance().getInt("FRAGMENT_RGB_DIY_LIGHT_" + slotNum, -2);
        if (savedColor != -2 && savedProgress != -2) {
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, savedColor));
            float value = savedProgress / 255.0f;
            textView.setText(Math.round(100.0f * value) + "%");
        } else {
            imageView.setImageBitmap(BitmapUtils.createColorBitmap(200, 200, 0));
        }
    }

    /**
     * Dispatches on view id; an id not listed here does nothing.
     */
    private void onViewClicked(View view) {
        if (view.getId() == ViewIds.slotButton1) {
            applySavedSlot(1);
        } else if (view.getId() == ViewIds.slotButton2) {
            applySavedSlot(2);
        } else if (view.getId() == ViewIds.slotButton3) {
            applySavedSlot(3);
        } else if (view.getId() == ViewIds.slotButton4) {
            applySavedSlot(4);
        } else if (view.getId() == ViewIds.slotButton5) {
            applySavedSlot(5);
        } else if (view.getId() == ViewIds.slotButton6) {
            applySavedSlot(6);
        } else if (view.getId() == ViewIds.slotButton7) {
            applySavedSlot(7);
        } else if (view.getId() == ViewIds.colorRgbView) {
            openJigColorDialog();
        }
    }

    /**
     * Opens a picker seeded with lastSelectedColor, shown against popupAnchor.
     */
    private void openJigColorDialog() {
        new ColorPickerPopup(this.activity, this.lastSelectedColor) {
            @Override
            public void onConfirm(int r, int g, int b) {
                // On confirm, the picked colour replaces lastSelectedColor and the slider is set
                // from that colour's own brightness, scaled to 0-255 and rounded. A later slider
                // move then dims the picked colour from that point.
                RgbDiyFragment.this.lastSelectedColor = Color.rgb(r, g, b);
                RgbDiyFragment.this.myColor.setColor(RgbDiyFragment.this.lastSelectedColor);
                RgbDiyFragment.this.colorRgbView.setColor(RgbDiyFragment.this.lastSelectedColor);
                RgbDiyFragment.this.myLight.setProgress(Math.round(ColorUtils.getRgbBrightness(r, g, b) * 255.0f));
                RgbDiyFragment.this.getTabActivity().sendColor(RgbDiyFragment.this.lastSelectedColor, true);
            }

            @Override
            public void onColorChanged(int r, int g, int b) {
                // Changes made while picking are sent with false and leave lastSelectedColor, the
                // wheel and the slider untouched; only onConfirm changes the fragment's state.
                int chosenColor = Color.rgb(r, g, b);
                RgbDiyFragment.this.getTabActivity().sendColor(chosenColor, false);
            }
        }.showPopup(popupAnchor);
    }

    /**
     * Builds all four listeners up front. onViewCreated attaches them, so they must be assigned
     * here, before any view exists.
     */
    public RgbDiyFragment() {
        slotClickListener = (v -> onViewClicked(v));
        brightnessChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 64 gives 64/255 ≈ 0.251, shown as 25%, and
                // lastSelectedColor dimmed by that factor.
                float brightness = progress / 255.0f;
                int newColor = ColorUtils.applyBrightness(RgbDiyFragment.this.lastSelectedColor, brightness);
                RgbDiyFragment.this.percent.setText(Math.round(brightness * 100.0f) + "%");
                RgbDiyFragment.this.colorRgbView.setColor(newColor);
                // Only drags by the user send here, and always with false. setProgress calls from
                // presets, slots, the picker and the device reload only redraw.
                if (fromUser)
                    RgbDiyFragment.this.getTabActivity().sendColor(newColor, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final brightness is sent once with true, so a drag produces many
                // false updates followed by a single true one.
                float brightness = seekBar.getProgress() / 255.0f;
                int newColor = ColorUtils.applyBrightness(RgbDiyFragment.this.lastSelectedColor, brightness);
                RgbDiyFragment.this.percent.setText(Math.round(brightness * 100.0f) + "%");
                RgbDiyFragment.this.colorRgbView.setColor(newColor);
                RgbDiyFragment.this.getTabActivity().sendColor(newColor, true);
            }
        };

        colorChangedListener = new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                // The wheel's colour is stored undimmed; the slider's current brightness is
                // applied only to what is shown and sent.
                RgbDiyFragment.this.lastSelectedColor = color;

                float brightness = RgbDiyFragment.this.myLight.getProgress() / 255.0f;
                int newColor = ColorUtils.applyBrightness(color, brightness);
                RgbDiyFragment.this.colorRgbView.setColor(newColor);

                // The wheel's own fromUser flag becomes the second argument of sendColor.
                RgbDiyFragment.this.getTabActivity().sendColor(newColor, fromUser);
            }
        };
        slotButtonLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Maps the pressed slot to its index, image and label, then saves the current
                // colour and brightness into it.
                if (v.getId() == ViewIds.slotButton1) {
                    RgbDiyFragment.this.saveSlot(1, RgbDiyFragment.this.colorsDisplayButton1, RgbDiyFragment.this.button1Text);
                } else if (v.getId() == ViewIds.slotButton2) {
                    RgbDiyFragment.this.saveSlot(2, RgbDiyFragment.this.colorsDisplayButton2, RgbDiyFragment.this.button2Text);
                } else if (v.getId() == ViewIds.slotButton3) {
                    RgbDiyFragment.this.saveSlot(3, RgbDiyFragment.this.colorsDisplayButton3, RgbDiyFragment.this.button3Text);
                } else if (v.getId() == ViewIds.slotButton4) {
                    RgbDiyFragment.this.saveSlot(4, RgbDiyFragment.this.colorsDisplayButton4, RgbDiyFragment.this.button4Text);
                } else if (v.getId() == ViewIds.slotButton5) {
                    RgbDiyFragment.this.saveSlot(5, RgbDiyFragment.this.colorsDisplayButton5, RgbDiyFragment.this.button5Text);
                } else if (v.getId() == ViewIds.slotButton6) {
                    RgbDiyFragment.this.saveSlot(6, RgbDiyFragment.this.colorsDisplayButton6, RgbDiyFragment.this.button6Text);
                } else if (v.getId() == ViewIds.slotButton7) {
                    RgbDiyFragment.this.saveSlot(7, RgbDiyFragment.this.colorDisplayButton7, RgbDiyFragment.this.button7Text);
                }
                // Returning true consumes the long press, so releasing does not also fire
                // slotClickListener and send the slot that was just saved.
                return true;
            }
        };
    }
}
