/*
 * Wheel row pairing an int value with a display label, plus a static lookup that returns the first
 * list element whose value matches, or null when none does.
 */
package com.welrerio.wifi.UserControl;

import com.welrerio.wifi.view.WheelView.WheelItem;

import java.util.List;

public class ucPopupSymphonySettingNew$ListItemValue implements WheelItem {
	private int value;
	private String label;

	public ucPopupSymphonySettingNew$ListItemValue(int value, String label) {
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

	public static ucPopupSymphonySettingNew$ListItemValue findByValue(int value, List list) {
		for (ucPopupSymphonySettingNew$ListItemValue item : (List<ucPopupSymphonySettingNew$ListItemValue>) list) {
			if (item.getValue() == value)
				return item;
		}
		return null;
	}
}
