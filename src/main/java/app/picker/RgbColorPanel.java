/*
 * Shows a modal color picker popup with a hue wheel and brightness slider, plus an alternate panel
 * of red, green and blue sliders with plus and minus buttons. The field hue holds the base color.
 * The wheel and setColor replace it, while the brightness slider only scales it through
 * ColorUtils.withBrightness. Each change pushes the result to the RGB preview and syncs the
 * channel sliders. Confirming applies the brightness once more and passes the channels to
 * onColorSelected. The fromUser flag separates user moves from programmatic setProgress calls, so
 * updates don't feed back.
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

public abstract class RgbColorPanel extends BasePopup {
    HSVColorWheel colorWheel;
    RGBView rgbView;
    SeekBar brightnessSeekBar;
    TextView brightnessText;
    /**
     * Null until showPopup runs.
     */
    PopupWindow popup;
    /**
     * True while the RGB slider layout is shown instead of the wheel; flipped by togglePanel.
     */
    boolean panelOpen = false;
    /**
     * Base color before brightness; starts as opaque white.
     */
    int hue = 0xffffffff;

    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;
    private TextView redText;
    private TextView greenText;
    private TextView blueText;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == ResIds.rgbConfirmButton) {
                RgbColorPanel.this.dismissPopup();
                // Example: slider at 60 passes 0.6 with hue to withBrightness. The result's red,
                // green and blue, each 0..255, go to onColorSelected, and alpha is dropped.
                float brightness = RgbColorPanel.this.brightnessSeekBar.getProgress() / 100.0f;
                int color = ColorUtils.withBrightness(RgbColorPanel.this.hue, brightness);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                RgbColorPanel.this.onColorSelected(r, g, b);
            } else if (v.getId() == ResIds.rgbCancelButton) {
                RgbColorPanel.this.dismissPopup();
            } else if (v.getId() == ResIds.redPlusButton) {
                RgbColorPanel.this.redBar.setProgress(RgbColorPanel.this.redBar.getProgress() + 1);
                RgbColorPanel.this.setColor(Color.rgb(RgbColorPanel.this.redBar.getProgress(), RgbColorPanel.this.greenBar.getProgress(), RgbColorPanel.this.blueBar.getProgress()));
            } else if (v.getId() == ResIds.greenPlusButton) {
                RgbColorPanel.this.greenBar.setProgress(RgbColorPanel.this.greenBar.getProgress() + 1);
                RgbColorPanel.this.setColor(Color.rgb(RgbColorPanel.this.redBar.getProgress(), RgbColorPanel.this.greenBar.getProgress(), RgbColorPanel.this.blueBar.getProgress()));
            } else if (v.getId() == ResIds.bluePlusButton) {
                RgbColorPanel.this.blueBar.setProgress(RgbColorPanel.this.blueBar.getProgress() + 1);
                RgbColorPanel.this.setColor(Color.rgb(RgbColorPanel.this.redBar.getProgress(), RgbColorPanel.this.greenBar.getProgress(), RgbColorPanel.this.blueBar.getProgress()));
            } else if (v.getId() == ResIds.redMinusButton) {
                RgbColorPanel.this.redBar.setProgress(RgbColorPanel.this.redBar.getProgress() - 1);
                RgbColorPanel.this.setColor(Color.rgb(RgbColorPanel.this.redBar.getProgress(), RgbColorPanel.this.greenBar.getProgress(), RgbColorPanel.this.blueBar.getProgress()));
            } else if (v.getId() == ResIds.greenMinusButton) {
                RgbColorPanel.this.greenBar.setProgress(RgbColorPanel.this.greenBar.getProgress() - 1);
                RgbColorPanel.this.setColor(Color.rgb(RgbColorPanel.this.redBar.getProgress(), RgbColorPanel.this.greenBar.getProgress(), RgbColorPanel.this.blueBar.getProgress()));
            } else if (v.getId() == ResIds.blueMinusButton) {
                RgbColorPanel.this.blueBar.setProgress(RgbColorPanel.this.blueBar.getProgress() - 1);
                RgbColorPanel.this.setColor(Color.rgb(RgbColorPanel.this.redBar.getProgress(), RgbColorPanel.this.greenBar.getProgress(), RgbColorPanel.this.blueBar.getProgress()));
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int color;
            // Only user moves of the brightness slider recompute, because setColor sets this
            // slider with fromUser false. hue itself is left unchanged, so brightness always
            // scales the same base color.
            if (fromUser && seekBar.getId() == ResIds.rgbBrightnessSeekBar) {
                color = ColorUtils.withBrightness(RgbColorPanel.this.hue, progress / 100.0f);
                RgbColorPanel.this.brightnessText.setText(progress + "%");
                RgbColorPanel.this.pushColor(color);
                // syncBars moves the channel sliders programmatically, which only refreshes their
                // labels below.
                RgbColorPanel.this.syncBars(color);
            }
            // Channel sliders always refresh their label. Only user moves rebuild the color, which
            // through setColor also replaces hue and resets the brightness slider from the new
            // color.
            if (seekBar.getId() == ResIds.redSeekBar) {
                RgbColorPanel.this.redText.setText("" + progress);
                int green = RgbColorPanel.this.greenBar.getProgress();
                int blue = RgbColorPanel.this.blueBar.getProgress();
                if (fromUser) {
                    RgbColorPanel.this.setColor(Color.rgb(progress, green, blue));
                }
            } else if (seekBar.getId() == ResIds.greenSeekBar) {
                RgbColorPanel.this.greenText.setText(progress + "");
                // color is reused here to hold the red level.
                color = RgbColorPanel.this.redBar.getProgress();
                int blue = RgbColorPanel.this.blueBar.getProgress();
                if (fromUser) {
                    RgbColorPanel.this.setColor(Color.rgb(color, progress, blue));
                }
            } else if (seekBar.getId() == ResIds.blueSeekBar) {
                RgbColorPanel.this.blueText.setText(progress + "");
                color = RgbColorPanel.this.redBar.getProgress();
                int green = RgbColorPanel.this.greenBar.getProgress();
                if (fromUser) {
                    RgbColorPanel.this.setColor(Color.rgb(color, green, progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Same as passing show = true, so the brightness controls stay visible.
     */
    public RgbColorPanel(Context context) {
        super(context);
        inflateContent(ResourceIds.popupRgbColor);
        initViews(true);
    }

    public RgbColorPanel(Context context, boolean show) {
        super(context);
        inflateContent(ResourceIds.popupRgbColor);
        initViews(show);
    }

    /**
     * Fills in the channel sliders and labels that both listeners read, and wires the six step
     * buttons to clickListener.
     */
    private void bindControls() {
        getContentView().findViewById(ResIds.redPlusButton).setOnClickListener(this.clickListener);
        getContentView().findViewById(ResIds.greenPlusButton).setOnClickListener(this.clickListener);
        getContentView().findViewById(ResIds.bluePlusButton).setOnClickListener(this.clickListener);
        getContentView().findViewById(ResIds.redMinusButton).setOnClickListener(this.clickListener);
        getContentView().findViewById(ResIds.greenMinusButton).setOnClickListener(this.clickListener);
        getContentView().findViewById(ResIds.blueMinusButton).setOnClickListener(this.clickListener);

        this.redText = (TextView) getContentView().findViewById(ResIds.redValue);
        this.greenText = (TextView) getContentView().findViewById(ResIds.greenValue);
        this.blueText = (TextView) getContentView().findViewById(ResIds.blueValue);
        this.redBar = (SeekBar) getContentView().findViewById(ResIds.redSeekBar);
        this.greenBar = (SeekBar) getContentView().findViewById(ResIds.greenSeekBar);
        this.blueBar = (SeekBar) getContentView().findViewById(ResIds.blueSeekBar);
        this.redBar.setOnSeekBarChangeListener(this.seekListener);
        this.greenBar.setOnSeekBarChangeListener(this.seekListener);
        this.blueBar.setOnSeekBarChangeListener(this.seekListener);
    }

    private void initViews(boolean show) {
        this.colorWheel = (HSVColorWheel) getContentView().findViewById(ResIds.rgbColorWheel);
        this.rgbView = (RGBView) getContentView().findViewById(ResIds.rgbPreview);
        this.brightnessSeekBar = (SeekBar) getContentView().findViewById(ResIds.rgbBrightnessSeekBar);
        this.brightnessText = (TextView) getContentView().findViewById(ResIds.rgbBrightnessValue);
        TextView brightnessLabel = (TextView) getContentView().findViewById(ResIds.rgbBrightnessLabel);
        TextView cancel = (TextView) getContentView().findViewById(ResIds.rgbCancelButton);
        TextView confirm = (TextView) getContentView().findViewById(ResIds.rgbConfirmButton);
        confirm.setOnClickListener(this.clickListener);
        cancel.setOnClickListener(this.clickListener);
        // The brightness slider shares seekListener with the channel sliders; the listener tells
        // them apart by view id.
        this.brightnessSeekBar.setOnSeekBarChangeListener(this.seekListener);
        // A wheel pick replaces hue and shows it at the current brightness, e.g. slider at 40
        // scales it by 0.4. It then syncs the channel sliders.
        this.colorWheel.setListener(new HSVColorWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int value, boolean changed) {
                RgbColorPanel.this.hue = value;
                int colorWithBrightness = ColorUtils.withBrightness(RgbColorPanel.this.hue, RgbColorPanel.this.brightnessSeekBar.getProgress() / 100.0f);
                RgbColorPanel.this.pushColor(colorWithBrightness);
                RgbColorPanel.this.syncBars(colorWithBrightness);
            }
        });
        // show = false hides the brightness slider, its value and its label.
        if (!show) {
            this.brightnessSeekBar.setVisibility(View.GONE);
            this.brightnessText.setVisibility(View.GONE);
            brightnessLabel.setVisibility(View.GONE);
        }

        LinearLayout layout = (LinearLayout) getContentView().findViewById(ResIds.rgbSliderLayout);
        ImageView imageView = (ImageView) getContentView().findViewById(ResIds.rgbModeToggle);
        imageView.setOnClickListener(v -> {
            RgbColorPanel.this.togglePanel(layout, imageView, brightnessLabel, v);
        });
        // Runs last; until then the channel slider fields are null.
        this.bindControls();
    }

    // Switches between the color wheel and the RGB sliders
    private void togglePanel(LinearLayout layout, ImageView imageView, TextView brightnessLabel, View view) {
        // Returning to the wheel shows the brightness controls again, even if the constructor hid
        // them.
        if (this.panelOpen) {
            layout.setVisibility(View.INVISIBLE);
            this.colorWheel.setVisibility(View.VISIBLE);
            imageView.setImageResource(ResourceIds.iconSliderMode);
            this.brightnessSeekBar.setVisibility(View.VISIBLE);
            this.brightnessText.setVisibility(View.VISIBLE);
            brightnessLabel.setVisibility(View.VISIBLE);
        } else {
            // The wheel is hidden with INVISIBLE, so it keeps its space, while the brightness
            // controls are removed with GONE.
            layout.setVisibility(View.VISIBLE);
            this.colorWheel.setVisibility(View.INVISIBLE);
            imageView.setImageResource(ResourceIds.iconWheelMode);
            this.brightnessSeekBar.setVisibility(View.GONE);
            this.brightnessText.setVisibility(View.GONE);
            brightnessLabel.setVisibility(View.GONE);
        }
        this.panelOpen = !this.panelOpen;
    }

    /**
     * Programmatic setProgress reports fromUser false, so this updates sliders and labels without
     * calling setColor or changing hue.
     */
    private void syncBars(int color) {
        this.redBar.setProgress(Color.red(color));
        this.greenBar.setProgress(Color.green(color));
        this.blueBar.setProgress(Color.blue(color));
    }

    /**
     * Sends only the red, green and blue channels to the preview; alpha is ignored.
     */
    private void pushColor(Integer color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        this.rgbView.setRgb(red, green, blue);
    }

    @Override
    public void dismissPopup() {
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Builds a new full-screen, focusable window over translucent black (alpha 200) on each
        // call, shown centered.
        this.popup = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Called only from confirm, with each channel in 0..255.
     */
    public abstract void onColorSelected(int r, int g, int b);

    /**
     * Applies the given View visibility constant to the brightness slider, its value and its label
     * together.
     */
    public void setControlsVisibility(int visibility) {
        this.brightnessSeekBar.setVisibility(visibility);
        this.brightnessText.setVisibility(visibility);
        getContentView().findViewById(ResIds.rgbBrightnessLabel).setVisibility(visibility);
    }

    /**
     * Presets the picker: the preview, the wheel and hue all take the color. The brightness slider
     * is set programmatically, so its label is written here because the listener ignores non-user
     * changes.
     */
    public void setColor(int color) {
        this.pushColor(color);
        this.colorWheel.setColor(color);
        this.hue = color;
        // A color of 0 is shown as 100% instead of being measured.
        if (color == 0) {
            this.brightnessSeekBar.setProgress(100);
            this.brightnessText.setText("100%");
        } else {
            // The brightness is scaled by 100 and rounded, e.g. 0.456 becomes 46.
            float brightness = ColorUtils.getBrightness(color);
            this.brightnessSeekBar.setProgress(Math.round(brightness * 100.0f));
            this.brightnessText.setText(Math.round(brightness * 100.0f) + "%");
        }
    }
}
