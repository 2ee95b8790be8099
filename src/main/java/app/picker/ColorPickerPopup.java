/*
 * Lets the user pick a color with three sliders, one per RGB channel, each with a numeric label
 * and step buttons. The constructor inflates the layout and wires every control, then splits
 * initialColor into channels and moves the sliders to them. Slider drags and step presses report
 * the live color through onColorChanged. Confirm reports the final color through onConfirm and
 * closes the window that showPopup created; cancel only closes it.
 */
package app.picker;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;

/**
 * RGB 三色滑块颜色选择器弹窗。
 */
abstract public class ColorPickerPopup extends BasePopup {

    /**
     * Set by showPopup. The cancel and confirm handlers check it for null, so pressing them before
     * a show skips closing.
     */
    PopupWindow popupWindow4;
    TextView confirmView;
    TextView cancelView;

    /**
     * The three sliders hold the color state. Every callback reads the current channels back from
     * them instead of keeping separate fields.
     */
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;

    private TextView redLabel;
    private TextView greenLabel;
    private TextView blueLabel;

    @Override
    public void showPopup(View anchor) {
        // A new full-screen dimmed window is made on each call, replacing popupWindow4.
        popupWindow4 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow4.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow4.setOutsideTouchable(true);
        popupWindow4.setFocusable(true);
        popupWindow4.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        popupWindow4.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Called once per confirm with the three slider progress values, before the window closes.
     */
    abstract public void onConfirm(int r, int g, int b);

    /**
     * Fired on user drags and on every step press, with all three current channel values.
     */
    abstract public void onColorChanged(int r, int g, int b);

    public ColorPickerPopup(Context context, int initialColor) {
        super(context);
        inflateContent(LayoutIds.popupColorPicker);
        bindSliderViews();

        // Color.red/green/blue each take one byte of the packed ARGB int, in 0..255, and alpha is
        // dropped. For 0xFF336699 this gives r=51, g=102, b=153.
        int r = Color.red(initialColor);
        int g = Color.green(initialColor);
        int b = Color.blue(initialColor);

        // These calls run after bindSliderViews has attached the listeners, so the labels show the
        // initial values. fromUser is false here, so onColorChanged is not called during
        // construction.
        redSeekBar.setProgress(r);
        greenSeekBar.setProgress(g);
        blueSeekBar.setProgress(b);
    }

    private void bindSliderViews() {
        cancelView = getContentView().findViewById(ViewIds.colorPickerCancel);
        confirmView = getContentView().findViewById(ViewIds.colorPickerConfirm);

        ImageButton upRed = getContentView().findViewById(ViewIds.redIncrease);
        ImageButton upGreen = getContentView().findViewById(ViewIds.greenIncrease);
        ImageButton upBlue = getContentView().findViewById(ViewIds.blueIncrease);
        ImageButton downRed = getContentView().findViewById(ViewIds.redDecrease);
        ImageButton downGreen = getContentView().findViewById(ViewIds.greenDecrease);
        ImageButton downBlue = getContentView().findViewById(ViewIds.blueDecrease);

        // The step handlers read redSeekBar and its siblings at press time, by which point the
        // lookups further down have assigned them. SeekBar clamps setProgress to its range, so a
        // press at either end keeps the value but still fires onColorChanged.
        upRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A programmatic setProgress reaches the slider listener with fromUser false. That
                // makes this explicit call the only onColorChanged for a step press.
                redSeekBar.setProgress(redSeekBar.getProgress() + 1);
                onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
            }
        });
        upGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greenSeekBar.setProgress(greenSeekBar.getProgress() + 1);
                onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
            }
        });
        upBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blueSeekBar.setProgress(blueSeekBar.getProgress() + 1);
                onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
            }
        });
        downRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redSeekBar.setProgress(redSeekBar.getProgress() - 1);
                onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
            }
        });
        downGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greenSeekBar.setProgress(greenSeekBar.getProgress() - 1);
                onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
            }
        });
        downBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blueSeekBar.setProgress(blueSeekBar.getProgress() - 1);
                onColorChanged(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
            }
        });

        redLabel = getContentView().findViewById(ViewIds.redValue);
        greenLabel = getContentView().findViewById(ViewIds.greenValue);
        blueLabel = getContentView().findViewById(ViewIds.blueValue);

        redSeekBar = getContentView().findViewById(ViewIds.redSeekBar);
        greenSeekBar = getContentView().findViewById(ViewIds.greenSeekBar);
        blueSeekBar = getContentView().findViewById(ViewIds.blueSeekBar);

        // The label follows every change. onColorChanged fires only when fromUser is true, so
        // changes from the constructor and the step buttons are not reported twice.
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                redLabel.setText(String.valueOf(progress));
                int gVal = greenSeekBar.getProgress();
                int bVal = blueSeekBar.getProgress();
                if (fromUser) {
                    onColorChanged(progress, gVal, bVal);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                greenLabel.setText(String.valueOf(progress));
                int rVal = redSeekBar.getProgress();
                int bVal = blueSeekBar.getProgress();
                if (fromUser) {
                    onColorChanged(rVal, progress, bVal);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blueLabel.setText(String.valueOf(progress));
                int rVal = redSeekBar.getProgress();
                int gVal = greenSeekBar.getProgress();
                if (fromUser) {
                    onColorChanged(rVal, gVal, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Cancel closes the window without calling either callback.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow4 != null) {
                    popupWindow4.dismiss();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the color before closing, the reverse of the confirm order in the other
                // popups.
                onConfirm(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                if (popupWindow4 != null) {
                    popupWindow4.dismiss();
                }
            }
        });
    }
}
