/*
 * Shows a full-screen popup with a time picker and confirm/cancel buttons, using 12- or 24-hour
 * display per the device setting. Confirm closes the window and passes the chosen hour and minute
 * to the subclass through onTimeSet; cancel only closes it. setTime can preset the picker at any
 * point after construction.
 */
package app.picker;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;

/**
 * 时间选择弹窗 — 居中弹出的时间选择器，按系统设置决定是否 24 小时制。
 */
abstract public class TimePickerPopup extends BasePopup {

    PopupWindow popupWindow3;
    private TimePicker timePicker;

    public TimePickerPopup(Context context) {
        super(context);
        inflateContent(LayoutIds.popupTimePicker);
        bindTimeViews();
    }

    private void bindTimeViews() {
        TextView cancelView = getContentView().findViewById(ViewIds.timePickerCancel);
        TextView confirmView = getContentView().findViewById(ViewIds.timePickerConfirm);
        timePicker = getContentView().findViewById(ViewIds.timePicker);

        // Only the display format follows the system setting; getCurrentHour still returns 0..23
        // either way.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        confirmView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
    }

    /**
     * Assigned by a field initializer, which runs before the constructor body, so it exists when
     * bindTimeViews attaches it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ViewIds.timePickerConfirm) {
                dismissPopup();
                // Reads the picker after closing; 3:05 PM is reported as hour 15, minute 5.
                onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            } else if (id == ViewIds.timePickerCancel) {
                dismissPopup();
            }
        }
    };

    @Override
    public void dismissPopup() {
        if (popupWindow3 != null) {
            popupWindow3.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each show makes a new full-screen window and replaces popupWindow3.
        popupWindow3 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow3.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow3.setOutsideTouchable(true);
        popupWindow3.setFocusable(true);
        popupWindow3.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        popupWindow3.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    abstract public void onTimeSet(int hour, int minute);

    public void setTime(int hour, int minute) {
        // hour is in 0..23, the same form that onTimeSet reports.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }
}
