/*
 * A plain struct of public fields with no logic; ints default to 0, enabled to false, and no range
 * is checked.
 */
package com.welrerio.wifi.Model;

/**
 * One channel timer of a switch device: the date and time it fires, the first action (35 on,
 * 36 off) after the start offset and an optional second action after the end offset.
 */
public class TimerItem {
    public boolean enabled;
    /**
     * The year is held as an offset, not a full year.
     */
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
}
