/*
 * Holds one selectable parameter with a value, label, icon URL and enabled and checked flags.
 */
package com.welrerio.wifi.Model;

public class ParamItem {
    public int value;
    public String label;
    public String iconUrl;
    public boolean enabled;
    public boolean checked;
    /**
     * The int argument named label is stored in value, and the String argument named value in
     * label.
     */
    public ParamItem(int label, String value, String iconUrl, boolean enabled, boolean checked) {
        this.label = value;
        this.value = label;
        this.iconUrl = iconUrl;
        this.enabled = enabled;
        this.checked = checked;
    }
}
