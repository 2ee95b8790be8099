/*
 * Pairs a Calendar time with a raw item list; both fields are public and start null.
 */
package com.welrerio.wifi.Model;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleEntry {
    public Calendar time;
    public ArrayList items;
}
