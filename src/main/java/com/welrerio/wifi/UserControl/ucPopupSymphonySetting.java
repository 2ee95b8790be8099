/*
 * Popup for editing a symphony setting: a count typed into a text field, plus a colour order and
 * an IC type picked from two wheels, handed to a subclass through onConfirm. The constructor
 * inflates the layout and runs initViews to wire the buttons and fill both wheel lists. It then
 * writes the starting count into the field and selects the wheel rows whose values match the
 * colorOrder and icType arguments, keeping the wheel's own selection when no row matches.
 * showPopup builds a new full-screen dimmed PopupWindow and stores it in popup, which both button
 * listeners dismiss. The nested ListItemValue pairs an int value with a label and also fills
 * TimePickerPopup's wheels.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.BasePopup;

import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.view.WheelView.WheelItem;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.dao.SymphonyUtils;

public abstract class ucPopupSymphonySetting extends BasePopup {
   /**
    * Passed to SymphonyUtils.buildIcTypes inside initViews, so it must be assigned before
    * initViews runs, as the constructor does.
    */
   private int icTypeCount;
   EditText valueInput;
   WheelView icTypeWheel;
   WheelView modeWheel;
   PopupWindow popup;
   Context context;
   /**
    * Both lists back their wheels, so a wheel's selected index is read as a position in the
    * matching list.
    */
   ArrayList icTypes;
   ArrayList colorOrders;

   public ucPopupSymphonySetting(Context context, int value, int icType, int colorOrder, int icTypeCount) {
      super(context);
      this.context = context;
      this.inflateContent(LayoutIds.popup_symphony_setting);
      this.icTypeCount = icTypeCount;
      this.initViews();
      this.valueInput.setText(String.valueOf(value));
      // findByValue returns null for a colorOrder outside 0 to 5, and the order wheel is then left
      // as initViews set it.
      ucPopupSymphonySetting.ListItemValue order = ucPopupSymphonySetting.ListItemValue.findByValue(colorOrder, this.colorOrders);
      if(order != null) {
         ArrayList orders = this.colorOrders;
         WheelView wheel = this.modeWheel;
         int index = orders.indexOf(order);
         wheel.setSelectedIndex(index);
      }

      // Same lookup for the IC type, matched on its type field; a null result leaves the IC type
      // wheel unchanged.
      SymphonyICTypeItem item = SymphonyICTypeItem.findByType(icType, this.icTypes);
      if(item != null) {
         ArrayList types = this.icTypes;
         WheelView typeWheel = this.icTypeWheel;
         int typeIndex = types.indexOf(item);
         typeWheel.setSelectedIndex(typeIndex);
      }

   }

   private void initViews() {
      TextView cancelButton = (TextView)this.getContentView().findViewById(ViewIds.btn_cancel);
      TextView confirmButton = (TextView)this.getContentView().findViewById(ViewIds.btn_confirm);
      this.valueInput = (EditText)this.getContentView().findViewById(ViewIds.edit_value);
      this.modeWheel = (WheelView)this.getContentView().findViewById(ViewIds.wheel_order);
      this.icTypeWheel = (WheelView)this.getContentView().findViewById(ViewIds.wheel_ic_type);
      View.OnClickListener cancelListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(ucPopupSymphonySetting.this.popup != null) {
               ucPopupSymphonySetting.this.popup.dismiss();
            }

         }
      };
      cancelButton.setOnClickListener(cancelListener);
      View.OnClickListener confirmListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Empty input shows a long toast and leaves the popup
            // open.
            if(ucPopupSymphonySetting.this.valueInput.getText().toString().isEmpty()) {
               Toast.makeText(ucPopupSymphonySetting.this.context, StringIds.invalid_value, Toast.LENGTH_LONG).show();
            } else {
               int count = Integer.valueOf(ucPopupSymphonySetting.this.valueInput.getText().toString()).intValue();
               ArrayList orders = ucPopupSymphonySetting.this.colorOrders;
               WheelView orderWheel = ucPopupSymphonySetting.this.modeWheel;
               // The selected position indexes colorOrders, but onConfirm receives the item's
               // value; e.g. the "GRB" row gives 2.
               int order = ((ucPopupSymphonySetting.ListItemValue) orders.get(orderWheel.getSelectedIndex())).getValue();
               ArrayList types = ucPopupSymphonySetting.this.icTypes;
               WheelView typeWheel = ucPopupSymphonySetting.this.icTypeWheel;
               int type = ((SymphonyICTypeItem) types.get(typeWheel.getSelectedIndex())).type;
               // Accepts counts from 1 to 2048 inclusive: 2048 passes, while 0 or 2049 shows the
               // same invalid-value toast and keeps the popup open.
               if(count > 0 && count <= 2048) {
                  // The item is fetched again by type from icTypes rather than taken from the
                  // selected position, so onConfirm gets the first entry with that type.
                  SymphonyICTypeItem item = SymphonyICTypeItem.findByType(type, ucPopupSymphonySetting.this.icTypes);
                  // onConfirm runs before the dismissal, so the subclass is called while the popup
                  // is still showing.
                  ucPopupSymphonySetting.this.onConfirm(count, item, order);
                  if(ucPopupSymphonySetting.this.popup != null) {
                     ucPopupSymphonySetting.this.popup.dismiss();
                  }
               } else {
                  Toast.makeText(ucPopupSymphonySetting.this.context, StringIds.invalid_value, Toast.LENGTH_LONG).show();
               }
            }
         }
      };
      confirmButton.setOnClickListener(confirmListener);
      int textColor = this.context.getResources().getColor(ResourceIds.wheel_text);
      int accentColor = this.context.getResources().getColor(ResourceIds.wheel_accent);
      WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
      dividerConfig.setColor(accentColor);
      this.modeWheel.setDividerConfig(dividerConfig);
      this.modeWheel.setTextColors(textColor, accentColor);
      this.icTypeWheel.setDividerConfig(dividerConfig);
      this.icTypeWheel.setTextColors(textColor, accentColor);
      // Six colour orders with values 0 to 5 in list order, so for this list the value and the
      // wheel index coincide.
      this.colorOrders = new ArrayList();
      ArrayList list = this.colorOrders;
      ucPopupSymphonySetting.ListItemValue item = new ucPopupSymphonySetting.ListItemValue(0, "RGB");
      list.add(item);
      list = this.colorOrders;
      item = new ucPopupSymphonySetting.ListItemValue(1, "RBG");
      list.add(item);
      list = this.colorOrders;
      item = new ucPopupSymphonySetting.ListItemValue(2, "GRB");
      list.add(item);
      list = this.colorOrders;
      item = new ucPopupSymphonySetting.ListItemValue(3, "GBR");
      list.add(item);
      list = this.colorOrders;
      item = new ucPopupSymphonySetting.ListItemValue(4, "BRG");
      list.add(item);
      list = this.colorOrders;
      item = new ucPopupSymphonySetting.ListItemValue(5, "BGR");
      list.add(item);
      this.modeWheel.setItems(this.colorOrders);
      this.modeWheel.setOffset(4);
      this.modeWheel.setTextSize(16.0F);
      // true turns cycling off for both wheels in this popup.
      this.modeWheel.setCycleDisable(true);
      // The IC type list is built from icTypeCount and replaces icTypes before it is set on the
      // wheel.
      list = SymphonyUtils.buildIcTypes(this.icTypeCount);
      this.icTypes = list;
      this.icTypeWheel.setItems(list);
      this.icTypeWheel.setOffset(4);
      this.icTypeWheel.setTextSize(16.0F);
      this.icTypeWheel.setCycleDisable(true);
   }

   /**
    * count is always within 1 to 2048, and icType is the result of findByType for the selected
    * type.
    */
   public abstract void onConfirm(int count, SymphonyICTypeItem icType, int colorOrder);

   @Override
   public void showPopup(View anchor) {
      // The translucent black background dims the
      // whole screen.
      PopupWindow window = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
      this.popup = window;
      window.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
      this.popup.setOutsideTouchable(true);
      this.popup.setFocusable(true);
      this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
   }

   /**
    * Wheel row holding an int value and a label; getName supplies the text the wheel shows, and
    * tag stays null unless the three-argument constructor is used.
    */
   public static class ListItemValue implements WheelItem {
      private int value;
      private String tag;
      private String label;

      public ListItemValue(int value, String label) {
         this.value = value;
         this.label = label;
      }

      public ListItemValue(int value, String label, String tag) {
         this.value = value;
         this.label = label;
         this.tag = tag;
      }

      /**
       * Walks the list and returns the first item whose value equals value, or null once the
       * iterator runs out; e.g. value 3 in colorOrders returns the "GBR" item. Each element is
       * cast to ListItemValue, so the list must hold only these.
       */
      public static ucPopupSymphonySetting.ListItemValue findByValue(int value, List list) {
         Iterator iterator = list.iterator();

         ucPopupSymphonySetting.ListItemValue item;
         do {
            if(!iterator.hasNext()) {
               item = null;
               break;
            }

            item = (ucPopupSymphonySetting.ListItemValue)iterator.next();
         } while(item.getValue() != value);

         return item;
      }

      public String getTag() {
         return this.tag;
      }

      public int getValue() {
         return this.value;
      }

      @Override
      public String getName() {
         return this.label;
      }
   }
}
