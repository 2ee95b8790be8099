/*
 * Shows a centred, full-screen dimmed popup with two wheels for picking an hour (0 to 23) and a
 * minute (0 to 59), and reports the chosen positions to a subclass. The constructor inflates the
 * layout and then fills and styles both wheels, so the wheel fields are set before setSelection or
 * showPopup can use them. showPopup creates a new PopupWindow on each call and keeps it in popup.
 * A shared click listener dismisses that window on either button and, for confirm only, then calls
 * onTimeSelected with the wheels' current indices.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.picker.BasePopup;

import com.welrerio.wifi.DimenRes;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;

public abstract class TimePickerPopup extends BasePopup {
   private WheelView hourWheel;
   private WheelView minuteWheel;
   PopupWindow popup;
   /**
    * Items whose value equals their position, so a wheel index is also the hour or minute number;
    * e.g. index 7 holds value 7 labelled "7".
    */
   ArrayList hours;
   ArrayList minutes;

   public TimePickerPopup(final Context context) {
      super(context);
      this.inflateContent(LayoutIds.popup_time_picker);
      this.initWheels();
   }

   private void initWheels() {
      this.hours = new ArrayList();

      int index;
      // Labels come from String.valueOf with no padding, so minute nine shows as "9", not "09".
      for(index = 0; index < 24; ++index) {
         ArrayList list = this.hours;
         int value = index;
         ucPopupSymphonySetting.ListItemValue item = new ucPopupSymphonySetting.ListItemValue(value, String.valueOf(index));
         list.add(item);
      }

      this.minutes = new ArrayList();

      for(index = 0; index < 60; ++index) {
         ArrayList list = this.minutes;
         int value = index;
         ucPopupSymphonySetting.ListItemValue item = new ucPopupSymphonySetting.ListItemValue(value, String.valueOf(index));
         list.add(item);
      }

      // Confirm and cancel share clickListener, which tells them apart by view id.
      TextView cancelButton = (TextView)this.getContentView().findViewById(ViewIds.time_cancel);
      ((TextView)this.getContentView().findViewById(ViewIds.time_confirm)).setOnClickListener(this.clickListener);
      cancelButton.setOnClickListener(this.clickListener);
      this.hourWheel = (WheelView)this.getContentView().findViewById(ViewIds.wheel_hour);
      this.minuteWheel = (WheelView)this.getContentView().findViewById(ViewIds.wheel_minute);
      int textColor = this.getContext().getResources().getColor(ResourceIds.wheel_text);
      int accentColor = this.getContext().getResources().getColor(ResourceIds.wheel_accent);
      WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
      dividerConfig.setColor(accentColor);
      float textSize = this.getContext().getResources().getDimension(DimenRes.wheel_text_size);
      this.hourWheel.setDividerConfig(dividerConfig);
      this.hourWheel.setTextColors(textColor, accentColor);
      this.hourWheel.setOffset(2);
      this.hourWheel.setTextSize(textSize);
      // Passing false to setCycleDisable leaves cycling on for both wheels here, unlike the wheels
      // in the other popups, which pass true.
      this.hourWheel.setCycleDisable(false);
      this.hourWheel.setItems(this.hours);
      this.hourWheel.setSelectedIndex(0);
      this.minuteWheel.setDividerConfig(dividerConfig);
      this.minuteWheel.setTextColors(textColor, accentColor);
      this.minuteWheel.setOffset(2);
      this.minuteWheel.setTextSize(textSize);
      this.minuteWheel.setCycleDisable(false);
      this.minuteWheel.setItems(this.minutes);
      // The minute wheel starts at index 1, that is minute 1, while the hour wheel starts at 0;
      // setSelection can override both.
      this.minuteWheel.setSelectedIndex(1);
   }

   /**
    * Receives wheel indices, which equal the hour and minute values because of how initWheels
    * builds the lists.
    */
   public abstract void onTimeSelected(int hourIndex, int minuteIndex);

   @Override
   public void dismissPopup() {
      // popup stays null until showPopup first runs, so dismissing before then does nothing.
      PopupWindow window = this.popup;
      if(window != null) {
         window.dismiss();
      }

   }

   @Override
   public void showPopup(View anchor) {
      // MATCH_PARENT for both width and height, so the dimmed backdrop covers the whole
      // window.
      PopupWindow window = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
      this.popup = window;
      window.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
      this.popup.setOutsideTouchable(true);
      this.popup.setFocusable(true);
      this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // Gravity.CENTER centres the content over the anchor's window.
      this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
   }

   /**
    * Indices go straight to the wheels with no range check; the lists cover 0 to 23 and 0 to 59.
    */
   public void setSelection(int hourIndex, int minuteIndex) {
      this.hourWheel.setSelectedIndex(hourIndex);
      this.minuteWheel.setSelectedIndex(minuteIndex);
   }

   View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if(view.getId() == ViewIds.time_confirm) {
            // The window is dismissed before the callback, so onTimeSelected runs with the popup
            // already closing.
            TimePickerPopup.this.dismissPopup();
            TimePickerPopup.this.onTimeSelected(TimePickerPopup.this.hourWheel.getSelectedIndex(), TimePickerPopup.this.minuteWheel.getSelectedIndex());
         } else if(view.getId() == ViewIds.time_cancel) {
            TimePickerPopup.this.dismissPopup();
         }

      }
   };
}
