/*
 * Shows a full-screen popup for choosing a whole number from 1 to 150 with a seek bar, plus and
 * minus buttons, a number label, and done and confirm buttons. Every change goes through setValue,
 * which clamps the number and keeps the seek bar, the label and the value field in step.
 * Subclasses hear about changes through onValueChanged, which fires after each plus or minus tap
 * and when a drag ends, but not on each drag step. onDone follows the popup closing, while
 * onConfirm leaves it open.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public abstract class SeekBarPopup extends BasePopup {

    private String tag = SeekBarPopup.class.getSimpleName();
    SeekBar seekBar;
    TextView valueText;
    PopupWindow popup;
    ImageView minusButton;
    ImageView plusButton;

    TextView doneText;

    Button confirmButton;
    /**
     * Stays -1 until setValue first runs. A plus tap at that point calls setValue(0), which clamps
     * to 1.
     */
    int value = -1;
    public SeekBarPopup(Context context) {
        super(context);
        inflateContent(ResourceIds.seekBarPopup);
        bindViews();
    }

    private void bindViews() {
        seekBar = getContentView().findViewById(ResIds.seekBarPopupSeekBar);
        valueText = getContentView().findViewById(ResIds.seekBarPopupValue);

        minusButton = getContentView().findViewById(ResIds.seekBarPopupMinus);
        plusButton = getContentView().findViewById(ResIds.seekBarPopupPlus);
        minusButton = getContentView().findViewById(ResIds.seekBarPopupMinus);
        doneText = getContentView().findViewById(ResIds.seekBarPopupDone);
        confirmButton = getContentView().findViewById(ResIds.seekBarPopupConfirm);
        SeekBarPopup picker = this;
        plusButton.setOnClickListener(
               view -> picker.onPlusClicked(view)
        );

        minusButton.setOnClickListener(
                view -> picker.onMinusClicked(view)
        );

        doneText.setOnClickListener(
                view -> picker.onDoneClicked(view)
        );

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeekBarPopup.this.onConfirm();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Fires on each drag step and also when setValue moves the bar itself. In the
                // second case it calls setValue again with the number the field already holds.
                setValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onValueChanged(value);
            }
        });

    }

    private void onPlusClicked(View view) {
        setValue(value + 1);
        // Reports even when clamping left the value unchanged. For example, minus at 1 stays 1 and
        // still calls onValueChanged(1).
        onValueChanged(value);
    }

    private void onMinusClicked(View view) {
        setValue(value -1);
        onValueChanged(value);
    }

    private void onDoneClicked(View view) {
        // Closes first, so onDone runs with the popup already gone.
        this.dismissPopup();
        this.onDone();
    }

    public abstract void onValueChanged(int value);

    public abstract void onConfirm() ;
    public abstract void onDone();

    @Override
    public void dismissPopup() {
        // The field is null before showPopup, so an early dismiss does nothing.
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each call builds a new window and overwrites the field, so dismissPopup closes only the
        // latest one.
        this.popup = new android.widget.PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Clamps to 1..150 before storing. For example, 0 becomes 1 and 200 becomes 150, so a drag
     * down to progress 0 is pushed back to 1 on the bar and the label.
     */
    public void setValue(int value) {
        if (value < 1) {
            value = 1;
        }

        if (value > 150) {
            value = 150;
        }

        this.value = value;

        seekBar.setProgress(value);
        valueText.setText(value+"");
    }




    
}
