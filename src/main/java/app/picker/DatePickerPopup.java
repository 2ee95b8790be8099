/*
 * Shows a full-screen, dimmed popup holding a date picker whose earliest allowed date is the
 * moment the popup was built, and hands the chosen year, month and day to the subclass through
 * onDateSelected. The constructor inflates the layout and wires the confirm and cancel buttons,
 * showPopup creates the window, and both buttons close it through dismissPopup.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import java.util.Calendar;

public abstract class DatePickerPopup extends BasePopup {
        private android.widget.PopupWindow popup;
        private DatePicker datePicker;
        public DatePickerPopup(Context context) {
            super(context);
            inflateContent(ResourceIds.datePickerPopup);
            bindViews();
        }

        private void bindViews() {
            datePicker = getContentView().findViewById(ResIds.datePicker);
            // The minimum is the current time at construction, so days before the day the popup
            // was built can't be picked.
            datePicker.setMinDate(Calendar.getInstance().getTimeInMillis());

            getContentView().findViewById(ResIds.datePickerConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes before reporting. The month comes from DatePicker.getMonth, which
                    // counts from 0, so January arrives as 0.
                    DatePickerPopup.this.dismissPopup();
                    onDateSelected(
                            datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());
                }
            });

            getContentView().findViewById(ResIds.datePickerCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerPopup.this.dismissPopup();
                }
            });
        }

        public abstract void onDateSelected(int year, int month, int day);

        @Override
        public void dismissPopup() {
            // The field stays null until showPopup has run, so dismissing earlier does nothing.
            if (this.popup != null) {
                this.popup.dismiss();
            }
        }

        @Override
        public void showPopup(View anchor) {
            // A new PopupWindow is built on every call and replaces the field, so dismissPopup
            // closes only the most recent one. The background of black at alpha 200 dims the
            // screen behind the content.
            this.popup = new android.widget.PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
            this.popup.setOutsideTouchable(true);
            this.popup.setFocusable(true);
            this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }
