/*
 * Lets the user pick a brightness factor from 0 to 1 on a wheel, with a preview swatch and a
 * percentage that follow the wheel. The wheel listener keeps the brightness field current. Confirm
 * dismisses the popup and passes that value to the subclass's onBrightnessSelected, while cancel
 * only dismisses. dismissPopup has nothing to close until showPopup has created the window.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;

import app.util.ColorUtils;

public abstract class BrightnessPopup2 extends BasePopup {

    private HSVBrightnessWheel brightnessWheel;
    BorderTextView previewView;
    TextView percentText;
    private PopupWindow popup;
    /**
     * Starts at full brightness, matching the wheel's initial angle of 180, so confirming without
     * moving the wheel reports 1.0.
     */
    float brightness = 1.0f;

    public BrightnessPopup2(Context context) {
        super(context);
        inflateContent(ResourceIds.popup_brightness);
        initViews();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == ResIds.brightness_confirm) {
                // The popup is closed before the callback runs, so the subclass handler sees it
                // already dismissed.
                dismissPopup();
                onBrightnessSelected(brightness);
            } else if (view.getId() == ResIds.brightness_cancel) {
                dismissPopup();
            }
        }
    };

    private void initViews() {
        brightnessWheel = getContentView().findViewById(ResIds.brightness_wheel);
        previewView = getContentView().findViewById(ResIds.brightness_preview);
        percentText = getContentView().findViewById(ResIds.brightness_value);

        TextView cancelButton = getContentView().findViewById(ResIds.brightness_cancel);
        TextView okButton = getContentView().findViewById(ResIds.brightness_confirm);

        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        brightnessWheel.setAngle(180);
        brightnessWheel.setListener(new HSVBrightnessWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, boolean needReset) {

                // angles past 180 mirror back down, so the wheel maps to 0..1 both ways
                int brightness = color > 180 ? 180 - (color - 180) : color;
                // Example: a reported value of 270 folds to 180 - 90 = 90, giving 0.5 and "50%";
                // 180 gives 1.0 and 0 gives 0.
                final float b = (float) brightness / 180.0f;
                BrightnessPopup2.this.brightness = b;
                // The preview is a fixed base color scaled by the chosen factor through
                // ColorUtils.applyBrightness.
                int previewColor = ColorUtils.applyBrightness(0xffffff00, b);
                previewView.setBackgroundColor(previewColor);
                // The cast truncates, so a factor of 0.336 shows "33%".
                percentText.setText(String.valueOf((int) (BrightnessPopup2.this.brightness * 100.0f)) + "%");
            }
        });
    }

    public abstract void onBrightnessSelected(float brightness);

    @Override
    public void dismissPopup() {
        // Null until showPopup has built the window, so dismissing before showing does nothing.
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public void showPopup(View parent) {
        // A new window is built on each call, replacing the reference that dismissPopup closes; it
        // fills the parent over a translucent dark backdrop and takes focus.
        popup = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
