/*
 * Shows a popup with a brightness slider, a live percentage label and confirm/cancel buttons. The
 * constructor inflates and binds the views. Dragging the slider only updates the label; only
 * confirm passes the slider's raw progress to the subclass through onBrightnessSet. dismissPopup
 * has no window to close until showPopup has run.
 */
package app.picker;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;

/**
 * 亮度调节弹窗 — SeekBar 滑块 + 百分比显示。
 */
abstract public class BrightnessPopup extends BasePopup {

    PopupWindow popupWindow6;
    SeekBar brightnessBar;
    TextView valueLabel;

    public BrightnessPopup(Context context) {
        super(context);
        inflateContent(LayoutIds.popupBrightness);
        bindBrightnessViews();
    }

    private void bindBrightnessViews() {
        brightnessBar = (SeekBar) getContentView().findViewById(ViewIds.brightnessSeekBar);
        valueLabel = (TextView) getContentView().findViewById(ViewIds.brightnessValue);
        TextView cancelView = (TextView) getContentView().findViewById(ViewIds.brightnessCancel);
        TextView confirmView = (TextView) getContentView().findViewById(ViewIds.brightnessConfirm);

        confirmView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        brightnessBar.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * Both buttons share this listener and it tells them apart by view id. Confirm closes first
     * and then reports the raw progress, not the percentage; cancel reports nothing. Field
     * initializers run after super(context) and before the constructor body, so this listener
     * exists when bindBrightnessViews attaches it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ViewIds.brightnessConfirm) {
                dismissPopup();
                onBrightnessSet(brightnessBar.getProgress());
            } else if (id == ViewIds.brightnessCancel) {
                dismissPopup();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Scales progress as if 255 were full: 128 gives 128*100/255 = 50.2, rounded to 50%,
            // and 255 gives 100%. fromUser is not checked, so this runs for code changes as well
            // as drags.
            valueLabel.setText(String.valueOf(Math.round(progress * 100.0f / 255.0f)) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Receives the slider progress unchanged, in the slider's own range rather than as a
     * percentage.
     */
    abstract public void onBrightnessSet(int brightness);

    @Override
    public void dismissPopup() {
        if (popupWindow6 != null) {
            popupWindow6.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each call makes a new full-screen window and overwrites popupWindow6. The backdrop is
        // black at alpha 200 of 255.
        popupWindow6 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow6.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow6.setOutsideTouchable(true);
        popupWindow6.setFocusable(true);
        popupWindow6.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        popupWindow6.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
