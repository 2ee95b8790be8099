/*
 * Adapts a symphony setting list value to the adapter's section model: one constructor makes a
 * header row with a title, the other wraps an item row.
 */
package com.welrerio.wifi.Model;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;

public class MySection extends SectionEntity<ucPopupSymphonySetting.ListItemValue> {
    public MySection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public MySection(ucPopupSymphonySetting.ListItemValue t) {
        super(t);
    }
}
