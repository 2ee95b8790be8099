/*
 * A read-only holder that pairs one fragment with a name resource id and a label resource id. The
 * constructor takes the name id before the label id, which is the reverse of the field order.
 */
package com.welrerio.wifi.Device;

import androidx.fragment.app.Fragment;

public class DeviceTab {
    private Fragment fragment;
    private int labelRes;
    private int nameRes;

    public DeviceTab(Fragment fragment, int nameRes, int labelRes) {
        this.fragment = fragment;
        this.labelRes = labelRes;
        this.nameRes = nameRes;
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    public int getLabelRes() {
        return this.labelRes;
    }

    public int getNameRes() {
        return this.nameRes;
    }
}
