/*
 * Collects up to three percentages from seek bars and returns them as fractions through onConfirm.
 * The constructor inflates the layout and binds views, and each bar keeps its label showing the
 * current value followed by a percent sign. setProgresses can preset the bars. Confirm closes the
 * window opened by showPopup, then divides each progress by 100; mode 2 hides the third bar, but
 * its value is still passed.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public abstract class SeekBarPopup2 extends BasePopup {
    /**
     * The initial 1 is always overwritten in the constructor. Only the value 2 changes the layout.
     */
    private int mode = 1;
    private SeekBar seekBarOne;
    private SeekBar seekBarTwo;
    private SeekBar seekBarThree;
    private TextView labelOne;
    private TextView labelTwo;
    private TextView labelThree;
    private LinearLayout layoutExtra;
    private PopupWindow popupWindow;
    /**
     * The field initializer runs after super(context) and before the constructor body, so this
     * method reference is already set when bindViews attaches it to the confirm and cancel
     * buttons.
     */
    View.OnClickListener clickListener = this::onButtonClick;

    public SeekBarPopup2(Context context, int modeType) {
        super(context);
        this.mode = modeType;
        inflateContent(ResourceIds.popup_seek_bars);
        bindViews();
    }

    private void bindViews() {
        this.labelOne = getContentView().findViewById(ResIds.seek_label_one);
        this.labelTwo = getContentView().findViewById(ResIds.seek_label_two);
        this.labelThree = getContentView().findViewById(ResIds.seek_label_three);
        this.seekBarOne = getContentView().findViewById(ResIds.seek_bar_one);
        this.seekBarTwo = getContentView().findViewById(ResIds.seek_bar_two);
        this.seekBarThree = getContentView().findViewById(ResIds.seek_bar_three);
        this.layoutExtra = getContentView().findViewById(ResIds.seek_layout_extra);
        getContentView().findViewById(ResIds.seek_confirm).setOnClickListener(this.clickListener);
        getContentView().findViewById(ResIds.seek_cancel).setOnClickListener(this.clickListener);
        // Mode 2 hides the extra layout and the third bar. The third bar still gets its listener,
        // and its progress still goes to onConfirm.
        if (this.mode == 2) {
            this.layoutExtra.setVisibility(View.GONE);
            this.seekBarThree.setVisibility(View.GONE);
        }
        // Labels follow every progress change, including ones made by setProgresses, because
        // onProgressChanged also fires for changes made in code, with fromUser false.
        this.seekBarOne.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarPopup2.this.labelOne.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.seekBarTwo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarPopup2.this.labelTwo.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.seekBarThree.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarPopup2.this.labelThree.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public abstract void onConfirm(float first, float second, float third);

    /**
     * One handler serves both buttons, told apart by id; any other id does nothing.
     */
    private void onButtonClick(View view) {
        if (view.getId() == ResIds.seek_confirm) {
            this.dismissPopup();
            // The window closes before the callback. Each progress becomes a fraction of a fixed
            // 100: progress 45 gives 0.45f and 100 gives 1.0f, whatever each bar's maximum is.
            this.onConfirm((float) this.seekBarOne.getProgress() / 100.0f, (float) this.seekBarTwo.getProgress() / 100.0f, (float) this.seekBarThree.getProgress() / 100.0f);
        } else if (view.getId() == ResIds.seek_cancel) {
            this.dismissPopup();
        }
    }

    @Override
    public void dismissPopup() {
        // The null check makes this a no-op before the first showPopup.
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each call builds a new full-screen, focusable window and overwrites the field, so
        // dismissPopup reaches only the newest window.
        this.popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Sets the bars in order; ProgressBar clamps each value to its bar's range. Each change also
     * rewrites that bar's label through the listeners set in bindViews.
     */
    public void setProgresses(int first, int second, int third) {
        this.seekBarOne.setProgress(first);
        this.seekBarTwo.setProgress(second);
        this.seekBarThree.setProgress(third);
    }
}
