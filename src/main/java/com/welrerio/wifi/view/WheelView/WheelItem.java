/*
 * Lets WheelView.setItems show getName() instead of toString() for an entry.
 */
package com.welrerio.wifi.view.WheelView;

/** An entry a WheelView shows by its name. */
public interface WheelItem {
    String getName();
}
