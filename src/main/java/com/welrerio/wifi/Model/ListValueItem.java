/*
 * Holds one selectable list entry: an int value, a display label, a position index, an optional
 * payload and a checked flag, with constructors for the common combinations.
 */
package com.welrerio.wifi.Model;

import java.io.Serializable;

public class ListValueItem implements Serializable {
    public int value;
    public String label;
    public int index;
    /**
     * Must itself be serializable when the item goes through Java serialization, or writing fails.
     */
    public Object data;
    public boolean checked = false;
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    public ListValueItem(int value, String label)
    {
        this.value = value;
        this.label = label;
    }
    public ListValueItem(int value, String label, Object data)
    {
        this.value = value;
        this.label = label;
        this.data = data;
    }
    public ListValueItem(int value, String label, boolean checked)
    {
        this.value = value;
        this.label = label;
        this.checked= checked;
    }
    /**
     * Masks the byte to 0 to 255, so (byte) 0xFF is stored as 255 rather than -1.
     */
    public ListValueItem(byte value, String label)
    {
        this.value = value & 0xff;
        this.label = label;
    }
}
