/*
 * A subclass supplies the two abstract callbacks, sets the starting positions with setValues and
 * shows the popup with showPopup. The two SeekBars and their layout are built once in the
 * constructor and reused by every popup shown. Callbacks fire only in response to user touches, so
 * moving the bars from code does not report anything back.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * Two sliders on a 0-255 scale in one popup. Dragging the first reports it live (fromUser false)
 * and once more on release (fromUser true); releasing the second reports both values.
 */
public abstract class DualValuePickerPopup {
    private final SeekBar primaryBar;
    private final SeekBar secondaryBar;
    private final LinearLayout contentView;
    private PopupWindow popup;

    public DualValuePickerPopup(Context context) {
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(Color.WHITE);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        primaryBar = new SeekBar(context);
        secondaryBar = new SeekBar(context);
        primaryBar.setMax(255);
        secondaryBar.setMax(255);
        contentView.addView(primaryBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(secondaryBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        primaryBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps setValues and other changes made from code from being
                // reported as live drags.
                if (fromUser) onPrimaryChanged(progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Always fires on release, even if the value did not change, so the subclass can
                // commit the final value.
                onPrimaryChanged(seekBar.getProgress(), true);
            }
        });
        // The second bar reports only when it is released, and it passes the first bar's current
        // value along with its own.
        secondaryBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSecondaryChanged(primaryBar.getProgress(), seekBar.getProgress());
            }
        });
    }

    public abstract void onPrimaryChanged(int value, boolean fromUser);

    public abstract void onSecondaryChanged(int primary, int secondary);

    /**
     * Runs without triggering either callback, because both listeners ignore changes made from
     * code.
     */
    public void setValues(int primary, int secondary) {
        primaryBar.setProgress(primary);
        secondaryBar.setProgress(secondary);
    }

    public void showPopup(View anchor) {
        // A new window is created on each call around the same content view. Setting focusable to
        // true, together with setOutsideTouchable, lets a touch outside the popup or the back key
        // close it.
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismissPopup() {
        // Does nothing if the popup has never been shown.
        if (popup != null) popup.dismiss();
    }
}
