package com.welrerio.wifi.Model;

/**
 * One channel timer of a switch device: the date and time it fires, the first action (35 on,
 * 36 off) after the start offset and an optional second action after the end offset.
 */
public class TimerItem implements Cloneable {
    public boolean enabled;
    public int yearOffset;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int reserved;
    public int action;
    public int startHour;
    public int startMinute;
    public int secondAction;
    public int endHour;
    public int endMinute;

    /**
     * A separate item with the same values; a shallow copy is enough because every field is
     * primitive.
     */
    @Override
    public TimerItem clone() {
        try {
            return (TimerItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
