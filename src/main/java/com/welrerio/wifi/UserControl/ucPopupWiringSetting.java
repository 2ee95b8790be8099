/*
 * Popup for choosing a device's wiring: an IC type and a colour order, each on its own wheel,
 * returned through onSave. The constructor inflates the layout and styles the views in initViews.
 * populateWheels then fills the IC type wheel only if the device passes isItemListProvider and
 * isLocked, and the order wheel only if it passes isEntrySource and isValid, hiding each failing
 * row. It preselects the entries matching the device's wiring and sorting types. Picking another
 * IC type rebuilds the order list for that type and tries to keep the previous order value.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.picker.BasePopup;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.view.WheelView.WheelItem;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Iterator;

import app.device.EntrySource;
import app.device.ItemListProvider;

public abstract class ucPopupWiringSetting extends BasePopup {
	PopupWindow popup;
	private LinearLayout icTypeLayout;
	private LinearLayout orderLayout;
	private WheelView icTypeWheel;
	private WheelView orderWheel;
	/**
	 * Both start empty and stay empty while their row is hidden; populateWheels replaces them with
	 * lists taken from the device when the row is shown.
	 */
	private ArrayList icTypes;
	private ArrayList orders;
	private Context context;
	private BaseDeviceInfo device;

	public ucPopupWiringSetting(Context context, BaseDeviceInfo deviceInfo) {
		super(context);
		orders = new ArrayList();
		icTypes = new ArrayList();
		this.context = context;
		device = deviceInfo;
		inflateContent(LayoutIds.popup_wiring_setting);
		initViews();

		populateWheels();
	}

	// Fills the order list in place; the returned list stays empty.
	private ArrayList buildOrders(int icType) {
		ArrayList result = new ArrayList();
		switch (icType) {
		// IC types 4 and 6 get three four-letter orders, and 5 and 7 get fifteen five-letter
		// orders starting with value 2. Any other type gets a single NONE entry with value 0.
		case 4:
		case 6:
			orders.add(new ListItemValue(1, "RGBW"));
			orders.add(new ListItemValue(2, "GRBW"));
			orders.add(new ListItemValue(3, "BRGW"));
			break;
		case 5:
		case 7:
			orders.add(new ListItemValue(2, "GRBCW"));
			orders.add(new ListItemValue(1, "RGBCW"));
			orders.add(new ListItemValue(3, "BRGCW"));
			orders.add(new ListItemValue(4, "RGBWC"));
			orders.add(new ListItemValue(5, "GRBWC"));
			orders.add(new ListItemValue(6, "BRGWC"));
			orders.add(new ListItemValue(7, "WRGBC"));
			orders.add(new ListItemValue(8, "WGRBC"));
			orders.add(new ListItemValue(9, "WBRGC"));
			orders.add(new ListItemValue(10, "CRGBW"));
			orders.add(new ListItemValue(11, "CGRBW"));
			orders.add(new ListItemValue(12, "CBRGW"));
			orders.add(new ListItemValue(13, "WCRGB"));
			orders.add(new ListItemValue(14, "WCGRB"));
			orders.add(new ListItemValue(15, "WCBRG"));
			break;
		default:
			orders.add(new ListItemValue(0, "NONE"));
			break;
		}
		return result;
	}

	/**
	 * Returns null when the wheel index is past the end; e.g. index 3 with only the NONE entry
	 * fails because 1 >= 4 is false.
	 */
	private ucPopupWiringSetting.ListItemValue getSelectedOrder() {
		return orders.size() >= orderWheel.getSelectedIndex() + 1
			? (ucPopupWiringSetting.ListItemValue) orders.get(orderWheel.getSelectedIndex())
			: null;
	}

	private void populateWheels() {
		if (device.isItemListProvider()) {
			ItemListProvider provider = (ItemListProvider) device;
			if (provider.isLocked()) {
				icTypes = provider.getRecords();
				icTypeWheel.setItems(icTypes);
				icTypeWheel.setOffset(4);
				icTypeWheel.setTextSize(16.0f);
				icTypeWheel.setCycleDisable(true);
				int wiringType = device.getWiringType();
				boolean matched = false;
				int selectedIndex = 0;
				Iterator iterator = icTypes.iterator();
				// selectedIndex grows only on a miss, so after break it is the matching position;
				// with no match the loop ends with it equal to the list size and matched false,
				// which selects 0.
				for (; iterator.hasNext(); selectedIndex++) {
					if (((SymphonyICTypeItem) iterator.next()).type == wiringType) {
						matched = true;
						break;
					}
				}
				icTypeWheel.setSelectedIndex(matched ? selectedIndex : 0);
			} else {
				// A hidden row leaves its wheel empty, and onConfirmClicked then substitutes a
				// blank fallback item.
				icTypeLayout.setVisibility(View.GONE);
			}
		} else {
			icTypeLayout.setVisibility(View.GONE);
		}
		if (device.isEntrySource()) {
			EntrySource source = (EntrySource) device;
			if (source.isValid()) {
				orders = source.getEntries();
				orderWheel.setItems(orders);
				orderWheel.setOffset(4);
				orderWheel.setTextSize(16.0f);
				orderWheel.setCycleDisable(true);
				int sortingType = device.getSortingType();
				boolean matched = false;
				int selectedIndex = 0;
				Iterator iterator = orders.iterator();
				for (; iterator.hasNext(); selectedIndex++) {
					// Each entry from the source is cast to this class's ListItemValue during the
					// search.
					if (((ucPopupWiringSetting.ListItemValue) iterator.next()).getValue() == sortingType) {
						matched = true;
						break;
					}
				}
				orderWheel.setSelectedIndex(matched ? selectedIndex : 0);
			} else {
				orderLayout.setVisibility(View.GONE);
			}
		} else {
			orderLayout.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		getContentView().findViewById(ViewIds.layout_order);
		TextView cancelBtn = (TextView) getContentView().findViewById(ViewIds.btn_cancel);
		TextView saveBtn = (TextView) getContentView().findViewById(ViewIds.btn_confirm);
		icTypeLayout = (LinearLayout) getContentView().findViewById(ViewIds.layout_ic_type);
		orderLayout = (LinearLayout) getContentView().findViewById(ViewIds.layout_order);
		orderWheel = (WheelView) getContentView().findViewById(ViewIds.wheel_order);
		icTypeWheel = (WheelView) getContentView().findViewById(ViewIds.wheel_ic_type);
		icTypeWheel.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
			@Override
			public void onItemSelected(int selectedIndex) {
				// The previous selection is read before orders is cleared; buildOrders then
				// refills orders itself, and addAll appends its empty result.
				SymphonyICTypeItem selectedIcType = (SymphonyICTypeItem) icTypes.get(selectedIndex);
				ucPopupWiringSetting.ListItemValue previousOrder = getSelectedOrder();
				orders.clear();
				orders.addAll(buildOrders(selectedIcType.type));
				orderWheel.setItems(orders);
				// Keeps the prior order value if the new list has it; e.g. switching from type 5
				// with RGBCW (value 1) to type 4 selects RGBW, value 1, at index 0.
				if (previousOrder != null) {
					selectOrderValue(previousOrder.getValue());
				} else {
					selectOrderValue(0);
				}
			}
		});
		cancelBtn.setOnClickListener(this::onCancelClicked);
		saveBtn.setOnClickListener(this::onConfirmClicked);
		// cursorColor holds wheel_text and textColor holds wheel_accent; the accent colour goes to
		// the dividers and to the second setTextColors argument.
		int cursorColor = context.getResources().getColor(ResourceIds.wheel_text);
		int textColor = context.getResources().getColor(ResourceIds.wheel_accent);
		WheelView.DividerConfig config = new WheelView.DividerConfig();
		config.setColor(textColor);
		orderWheel.setDividerConfig(config);
		orderWheel.setTextColors(cursorColor, textColor);
		icTypeWheel.setDividerConfig(config);
		icTypeWheel.setTextColors(cursorColor, textColor);
	}

	private void onCancelClicked(View view) {
		if (popup != null) {
			popup.dismiss();
		}
	}

	private void onConfirmClicked(View view) {
		// Dismissal happens before onSave, whereas ucPopupSymphonySetting calls back first.
		if (popup != null) {
			popup.dismiss();
		}
		// An index past the end yields an item with value 0 and an empty label instead of null.
		ucPopupWiringSetting.ListItemValue order = orders.size() >= orderWheel.getSelectedIndex() + 1
			? (ucPopupWiringSetting.ListItemValue) orders.get(orderWheel.getSelectedIndex())
			: new ucPopupWiringSetting.ListItemValue(0, "");
		// The fallback IC type is built from zeros and an empty name, so onSave always receives a
		// non-null item.
		SymphonyICTypeItem icType = icTypes.size() >= icTypeWheel.getSelectedIndex() + 1
			? (SymphonyICTypeItem) icTypes.get(icTypeWheel.getSelectedIndex())
			: new SymphonyICTypeItem(0, "", 0, 0, 0, 0, 0);
		onSave(icType, order);
	}

	public abstract void onSave(SymphonyICTypeItem icType, ucPopupWiringSetting.ListItemValue order);

	@Override
	public void showPopup(View view) {
		popup = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(
			Color.argb(200, 0, 0, 0)));
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popup.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * count ends equal to orders.size() when no value matches, which the check below maps to index
	 * 0.
	 */
	private void selectOrderValue(int value) {
		int count = 0;
		Iterator iterator = orders.iterator();
		for (; iterator.hasNext(); count++) {
			if (((ucPopupWiringSetting.ListItemValue) iterator.next()).getValue() == value) {
				break;
			}
		}
		orderWheel.setSelectedIndex(count < orders.size() ? count : 0);
	}

	/**
	 * Plain value and label pair; onSave hands the caller one of these for the chosen order.
	 */
	public static class ListItemValue implements WheelItem {
		private int value;
		private String label;

		public ListItemValue(int value, String label) {
			this.value = value;
			this.label = label;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String getName() {
			return label;
		}
	}
}
