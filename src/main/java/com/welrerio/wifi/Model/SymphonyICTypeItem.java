/*
 * Describes one IC type for a wheel picker: getName fulfils the WheelItem interface and findByType
 * looks an item up in a list by its type number. The five timings are kept in the order t0h, t0l,
 * t1h, t1l, reset, but no method here reads them.
 */
package com.welrerio.wifi.Model;

import com.welrerio.wifi.view.WheelView.WheelItem;

import java.util.List;

/**
 * A pixel IC type of a symphony strip: its protocol number, its name and its bit timings.
 */
public class SymphonyICTypeItem implements WheelItem {
    /** The IC type number the device reports and is sent; id is the same number. */
    public int type;
    public int id;
    private final String name;
    private final int[] timings;

    public SymphonyICTypeItem(int type, String name, int t0h, int t0l, int t1h, int t1l, int reset) {
        this.type = type;
        this.id = type;
        this.name = name;
        this.timings = new int[]{t0h, t0l, t1h, t1l, reset};
    }

    @Override
    public String getName() {
        return name;
    }

    /** The item whose type matches, or null. */
    public static SymphonyICTypeItem findByType(int type, List items) {
        // The list is raw and every element is cast, so an entry of another class throws
        // ClassCastException and a null list throws NullPointerException; when types repeat the
        // first match wins.
        for (Object entry : items) {
            SymphonyICTypeItem item = (SymphonyICTypeItem) entry;
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }
}
