/*
 * Shows a modal popup for picking a color temperature and a brightness, and turns them into warm
 * and cold channel levels. The temperature view's listener keeps the temperature field, the W/C
 * readout and the swatch current. The confirm button combines the temperature with the slider's
 * brightness and passes both levels to the subclass's applyWarmCold. showPopup must run before
 * dismissPopup has any effect.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.CCTTemperatureView;

import app.util.ColorUtils;

public abstract class CctPanel extends BasePopup {
    private static final String TAG = "h0";
    private CCTTemperatureView cctView;
    private BorderTextView brightnessText;
    private SeekBar brightnessSeekBar;
    private TextView colorPreview;
    private TextView wcText;
    /**
     * Cold share of the output, from 0 to 1. It starts at 0.5, so confirming without touching the
     * view gives equal levels, e.g. 128 and 128 at full brightness.
     */
    private float temperature = 0.5f;
    private PopupWindow popup;

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == ResIds.cctConfirmButton) {
                CctPanel.this.dismissPopup();
                float brightness = CctPanel.this.brightnessSeekBar.getProgress() / 100.0f;
                // Example: temperature 0.25 with the slider at 80 gives warm = round(0.75 × 0.8 ×
                // 255) = 153 and cold = round(0.25 × 0.8 × 255) = 51.
                int warm = Math.round((1.0f - CctPanel.this.temperature) * brightness * 255.0f);
                int cold = Math.round(CctPanel.this.temperature * brightness * 255.0f);
                CctPanel.this.applyWarmCold(warm, cold);
            } else if (v.getId() == ResIds.cctCancelButton) {
                CctPanel.this.dismissPopup();
            }
        }
    };

    /**
     * Only updates the percentage label. The levels are computed from the slider's progress when
     * confirm is pressed.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            CctPanel.this.colorPreview.setText(progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * initViews looks its views up in getContentView(), so the layout must be inflated first.
     */
    public CctPanel(Context context) {
        super(context);
        inflateContent(ResourceIds.popupCct);
        initViews();
    }

    private void initViews() {
        cctView = (CCTTemperatureView) getContentView().findViewById(ResIds.cctTemperatureView);
        brightnessText = (BorderTextView) getContentView().findViewById(ResIds.cctColorPreview);
        brightnessSeekBar = (SeekBar) getContentView().findViewById(ResIds.cctBrightnessSeekBar);
        colorPreview = (TextView) getContentView().findViewById(ResIds.cctBrightnessValue);
        wcText = (TextView) getContentView().findViewById(ResIds.cctWarmColdValue);
        wcText.setText("W:50% C:50%");

        TextView cancel = (TextView) getContentView().findViewById(ResIds.cctCancelButton);
        TextView confirm = (TextView) getContentView().findViewById(ResIds.cctConfirmButton);
        confirm.setOnClickListener(this.buttonListener);
        cancel.setOnClickListener(this.buttonListener);
        brightnessSeekBar.setOnSeekBarChangeListener(this.seekListener);

        cctView.setOnTemperatureListener(new CCTTemperatureView.OnTemperatureListener() {
            @Override
            public void onTemperatureChanged(float value, boolean changed) {
                Log.i(CctPanel.TAG, "onProgressChanged: " + value);
                float brightness = CctPanel.this.brightnessSeekBar.getProgress() / 100.0f;
                int warm = 0;
                int cold = 0;
                // With some brightness, the stored temperature is re-derived from the rounded
                // levels so it matches the readout. Example: value 0.3 at 0.5 brightness gives
                // warm 89 and cold 38. The temperature becomes 38 / 127 ≈ 0.299, and the readout
                // shows W:35% C:15%.
                if (brightness > 0.0f) {
                    warm = Math.round((1.0f - value) * brightness * 255.0f);
                    cold = Math.round(value * brightness * 255.0f);
                    // Keep the ratio of the rounded channel values
                    CctPanel.this.temperature = (cold * 1.0f) / (warm + cold);
                } else {
                    // At zero brightness both levels stay 0 and the readout shows W:0% C:0%, so
                    // the raw value is kept to hold the chosen ratio.
                    CctPanel.this.temperature = value;
                }
                CctPanel.this.wcText.setText("W:" + Math.round((warm / 255.0f) * 100.0f) + "% C:" + Math.round((cold / 255.0f) * 100.0f) + "%");
                // The swatch takes the stored temperature through ColorUtils.mapRange with the
                // ranges 0–1 and 2800–6500. The result is cut to an int and given to
                // ColorUtils.kelvinToColor.
                int displayed = (int) ColorUtils.mapRange(0.0f, 1.0f, 2800.0f, 6500.0f, CctPanel.this.temperature);
                CctPanel.this.brightnessText.setBackgroundColor(ColorUtils.kelvinToColor(displayed));
            }
        });
    }

    /**
     * Receives the confirmed levels. With temperature and brightness in 0..1, each level lies in
     * 0..255.
     */
    public abstract void applyWarmCold(int warm, int cold);

    @Override
    public void dismissPopup() {
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each call builds a new full-screen, focusable window over translucent black (alpha 200),
        // shown centered, and keeps it for dismissPopup.
        this.popup = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
