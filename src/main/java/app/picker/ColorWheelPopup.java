/*
 * A popup for choosing a color with alpha, either on a hue wheel with a brightness bar or with
 * separate red, green and blue bars, switched by a toggle icon. The wheel's color is stored in
 * hue; the brightness bar scales it through ColorUtils.applyBrightness, and the scaled color is
 * shown in rgbView and copied into the three channel bars. Moving a channel bar or pressing its
 * plus or minus button goes the other way, pushing the composed color into rgbView and the wheel
 * through setCurrentColor. Confirm hands the subclass, through onColorApplied, the hue scaled by
 * the brightness bar and an alpha from 0 to 255.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;

import app.util.ColorUtils;

public abstract class ColorWheelPopup extends BasePopup {

    HSVColorWheel colorWheel;
    RGBView rgbView;
    SeekBar brightnessBar;
    SeekBar alphaBar;
    TextView brightnessText;
    TextView alphaText;
    // rgb布局内容
    private TextView redText, greenText, blueText;
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar;

    /**
     * Holds the last color reported by the wheel, before brightness is applied; it starts as
     * white.
     */
    int hue = Color.WHITE;

    /**
     * False while the wheel is shown, true while the RGB bars are shown.
     */
    boolean expanded = false;

    /**
     * Created by showPopup and null until then, so dismissPopup checks it.
     */
    PopupWindow popup;

    public ColorWheelPopup(Context context) {
        super(context);
        inflateContent(ResourceIds.popup_color_wheel);
        initViews();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == ResIds.color_wheel_confirm) {
                // Both bars are read as percentages, so brightness progress 80 scales the color by
                // 0.8.
                final float brightness = (float) brightnessBar.getProgress() / 100.0f;
                final int finalColor = ColorUtils.applyBrightness(hue, brightness);
                int newR = Color.red(finalColor);
                int newG = Color.green(finalColor);
                int newB = Color.blue(finalColor);
                // Example: alpha progress 50 gives 0.5, and 0.5 * 255 = 127.5 rounds to 128.
                final float alpha = ((float) alphaBar.getProgress() / 100.0f);
                onColorApplied(newR, newG, newB, Math.round(alpha * 255));
            } else if (view.getId() == ResIds.color_wheel_cancel) {
                dismissPopup();
            } else if (view.getId() == ResIds.red_plus) {
                // setProgress does not count as a user change, so seekBarListener only refreshes
                // the value text and the color is pushed explicitly on the next line; the bar
                // keeps the value within its own range, so plus at the maximum changes nothing.
                redSeekBar.setProgress(redSeekBar.getProgress() + 1);
                setCurrentColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            } else if (view.getId() == ResIds.green_plus) {
                greenSeekBar.setProgress(greenSeekBar.getProgress() + 1);
                setCurrentColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            } else if (view.getId() == ResIds.blue_plus) {
                blueSeekBar.setProgress(blueSeekBar.getProgress() + 1);
                setCurrentColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            } else if (view.getId() == ResIds.red_minus) {
                redSeekBar.setProgress(redSeekBar.getProgress() - 1);
                setCurrentColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            } else if (view.getId() == ResIds.green_minus) {
                greenSeekBar.setProgress(greenSeekBar.getProgress() - 1);
                setCurrentColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            } else if (view.getId() == ResIds.blue_minus) {
                blueSeekBar.setProgress(blueSeekBar.getProgress() - 1);
                setCurrentColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            }
        }
    };

    /**
     * Wires the six step buttons to the shared click listener and the three channel bars to the
     * shared seek-bar listener, and keeps references to the channel texts and bars used by both
     * listeners.
     */
    private void initRgbControls() {
        getContentView().findViewById(ResIds.red_plus).setOnClickListener(this.buttonClickListener);
        getContentView().findViewById(ResIds.green_plus).setOnClickListener(buttonClickListener);
        getContentView().findViewById(ResIds.blue_plus).setOnClickListener(buttonClickListener);
        getContentView().findViewById(ResIds.red_minus).setOnClickListener(buttonClickListener);
        getContentView().findViewById(ResIds.green_minus).setOnClickListener(buttonClickListener);
        getContentView().findViewById(ResIds.blue_minus).setOnClickListener(buttonClickListener);


        redText = getContentView().findViewById(ResIds.red_value);
        greenText = getContentView().findViewById(ResIds.green_value);
        blueText = getContentView().findViewById(ResIds.blue_value);

        redSeekBar = getContentView().findViewById(ResIds.red_seek);
        greenSeekBar = getContentView().findViewById(ResIds.green_seek);
        blueSeekBar = getContentView().findViewById(ResIds.blue_seek);

        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

    }

    /**
     * One listener serves the brightness, alpha and three channel bars, branching on the bar's id.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only a user drag on the brightness or alpha bar updates its text and the colors;
            // programmatic changes to those bars are ignored here.
            if (b) {
                if (seekBar.getId() == ResIds.color_wheel_brightness_seek) {
                    int updateColor = ColorUtils.applyBrightness(hue, i / 100F);
                    brightnessText.setText(i + "%");
                    setRgbViewColor(updateColor);
                    // Copying the scaled color into the channel bars calls setProgress with
                    // fromUser false, so the channel branches below update only their texts and do
                    // not call setCurrentColor, which keeps this change from being written back
                    // into the wheel.
                    setSeekBarsFromColor(updateColor);
                } else if (seekBar.getId() == ResIds.color_wheel_alpha_seek) {
                    alphaText.setText(i + "%");
                }
            }

            // Channel texts follow every change, from the user or from code, so they stay in step
            // with setSeekBarsFromColor and the step buttons.
            if (seekBar.getId() == ResIds.red_seek) {
                redText.setText(String.valueOf(i));
                int g = greenSeekBar.getProgress();
                int b1 = blueSeekBar.getProgress();
                // Only a user drag rebuilds the color from the three bars and pushes it to the
                // preview and the wheel.
                if (b)
                    setCurrentColor(Color.rgb(i, g, b1));
            } else if (seekBar.getId() == ResIds.green_seek) {
                greenText.setText(String.valueOf(i));
                int r = redSeekBar.getProgress();
                int b2 = blueSeekBar.getProgress();
                if (b)
                    setCurrentColor(Color.rgb(r, i, b2));
            } else if (seekBar.getId() == ResIds.blue_seek) {
                blueText.setText(String.valueOf(i));
                int r1 = redSeekBar.getProgress();
                int g1 = greenSeekBar.getProgress();
                if (b)
                    setCurrentColor(Color.rgb(r1, g1, i));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void initViews() {
        colorWheel = getContentView().findViewById(ResIds.color_wheel);
        rgbView = getContentView().findViewById(ResIds.color_wheel_rgb_view);
        brightnessBar = getContentView().findViewById(ResIds.color_wheel_brightness_seek);
        alphaBar = getContentView().findViewById(ResIds.color_wheel_alpha_seek);
        brightnessText = getContentView().findViewById(ResIds.color_wheel_brightness_value);
        // This label is hidden and shown together with the brightness bar.
        TextView wheelText = getContentView().findViewById(ResIds.color_wheel_brightness_label);
        alphaText = getContentView().findViewById(ResIds.color_wheel_alpha_value);
        TextView cancelButton = getContentView().findViewById(ResIds.color_wheel_cancel);
        TextView okButton = getContentView().findViewById(ResIds.color_wheel_confirm);

        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);

        brightnessBar.setOnSeekBarChangeListener(seekBarListener);

        alphaBar.setOnSeekBarChangeListener(seekBarListener);
        colorWheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean needReset) {
                hue = color;
                // Example: with the brightness bar at 50 the new wheel color is scaled by 0.5 for
                // display, while hue keeps the unscaled color so later brightness changes start
                // from it.
                int updateColor = ColorUtils.applyBrightness(color, brightnessBar.getProgress() / 100f);
                setRgbViewColor(updateColor);
                setSeekBarsFromColor(updateColor);
            }
        });

        LinearLayout rgbLayout = getContentView().findViewById(ResIds.rgb_layout);
        ImageView wheelButton = getContentView().findViewById(ResIds.color_mode_toggle);

        // toggles between the color wheel and the RGB sliders
        wheelButton.setOnClickListener(view -> {
            // The wheel is made INVISIBLE rather than GONE so it keeps its layout space, while the
            // brightness bar, its value and its label are GONE in RGB mode.
            if (expanded) {
                rgbLayout.setVisibility(View.INVISIBLE);
                colorWheel.setVisibility(View.VISIBLE);
                wheelButton.setImageResource(ResourceIds.color_mode_wheel);
                brightnessBar.setVisibility(View.VISIBLE);
                brightnessText.setVisibility(View.VISIBLE);
                wheelText.setVisibility(View.VISIBLE);
            } else {
                rgbLayout.setVisibility(View.VISIBLE);
                colorWheel.setVisibility(View.INVISIBLE);
                wheelButton.setImageResource(ResourceIds.color_mode_rgb);
                brightnessBar.setVisibility(View.GONE);
                brightnessText.setVisibility(View.GONE);
                wheelText.setVisibility(View.GONE);
            }
            expanded = !expanded;
        });

        initRgbControls();
    }

    /**
     * Each component from 0 to 255 becomes the progress of its bar, which keeps the value within
     * the bar's range.
     */
    private void setSeekBarsFromColor(int color) {
        redSeekBar.setProgress(Color.red(color));
        greenSeekBar.setProgress(Color.green(color));
        blueSeekBar.setProgress(Color.blue(color));
    }

    /**
     * Only the three channels reach rgbView; any alpha in color is dropped.
     */
    private void setRgbViewColor(Integer color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        rgbView.setRgb(r, g, b);
    }

    /**
     * Called on confirm with each channel from 0 to 255 and, last, an alpha from 0 to 255 derived
     * from the alpha bar.
     */
    public abstract void onColorApplied(int r, int g, int b, int i);

    @Override
    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public void showPopup(View view) {
        // Each call creates a new full-screen, focusable window over a translucent dark backdrop,
        // centered over view.
        popup = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the color in rgbView and moves the wheel to it; hue and the brightness bar are not
     * changed here.
     */
    public void setCurrentColor(int currentColor) {
        setRgbViewColor(currentColor);
        colorWheel.setColor(currentColor);
    }
}
