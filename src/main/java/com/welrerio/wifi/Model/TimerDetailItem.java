/*
 * Describes one timer setting: a one-shot date and time or a time of day repeated on chosen
 * weekdays, plus a duration and eight byte parameters. Weekdays live in the weekBits byte;
 * setSchedule encodes them through encodeWeekBits and getWeekDays decodes them, and an all-clear
 * mask is what marks a one-shot timer for setSchedule and isInFuture. Years are stored minus 2000
 * and months counted from 1. Each instance gets a random UUID that alone decides equality and
 * hashing, and parceling carries every field including the UUID, so copies stay equal.
 */
package com.welrerio.wifi.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Objects;
import java.util.UUID;

/**
 * 该类是一个结构体，并不是一个定时器，而是一个定时器的设置项。该类中包含一些通用的功能如序列化等
 */

public class TimerDetailItem implements Parcelable {
    public boolean enabled = true;
    // Params
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour = 0;
    public int minute = 0;
    public int second = 0;
    /**
     * Bit 7 stands for weekDays[0] and bit n for weekDays[n] with n from 1 to 6; bit 0 is unused,
     * and zero means no repeat.
     */
    public byte weekBits = 0x00;
    /**
     * Zero in createAfterMinutes and after setActive(false), 15 in createDefault; setExtraParams
     * stores it as 0 to 255.
     */
    public int duration = 0;
    public byte param1 = 0x00;
    public byte param2 = 0x00;
    public byte param3 = 0x00;
    public byte param4 = 0x00;
    public byte param5 = 0x00;
    public byte param6 = 0x00;
    public byte param7 = 0x00;
    public byte param8 = 0x00;
    public  boolean active= false;
    // 用来区分每一个定时
    public String uuid="";
    public TimerDetailItem()
    {
        // A fresh random UUID per instance keeps two timers with identical settings distinct in
        // equals and hashCode.
        uuid= UUID.randomUUID().toString();
    }
    /**
     * Expects at least seven entries. Each bit is distinct, so adding equals OR-ing, and the byte
     * compound assignment wraps 0x80 to -128 without losing the bit. Example: days 0 and 1 set
     * gives 0x80 + 0x02 = 0x82.
     */
    private byte encodeWeekBits(boolean[] weekDays)
    {
        byte bits = 0;
        bits +=weekDays[1]?0x02:0x00;
        bits +=weekDays[0]?0x80:0x00;
        bits +=weekDays[6]?0x40:0x00;
        bits +=weekDays[5]?0x20:0x00;
        bits +=weekDays[4]?0x10:0x00;
        bits +=weekDays[3]?0x08:0x00;
        bits +=weekDays[2]?0x04:0x00;
        return bits;
    }
    /**
     * Tests each bit with a byte mask built from a power of two; for bit 7, (byte) 128.0 is -128
     * and both sides sign-extend alike, so the comparison still holds. Example: weekBits 0x82
     * gives days 0 and 1 true and the rest false.
     */
    public boolean[] getWeekDays()
    {
        boolean[] days = new boolean[7];
        days[1] = (byte)(weekBits & (byte)(Math.pow(2, 1))) ==  ((byte)(Math.pow(2, 1)));
        days[2] = (byte)(weekBits & (byte)(Math.pow(2, 2))) ==  ((byte)(Math.pow(2, 2)));
        days[3] = (byte)(weekBits & (byte)(Math.pow(2, 3))) ==  ((byte)(Math.pow(2, 3)));
        days[4] = (byte)(weekBits & (byte)(Math.pow(2, 4))) ==  ((byte)(Math.pow(2, 4)));
        days[5] = (byte)(weekBits & (byte)(Math.pow(2, 5))) ==  ((byte)(Math.pow(2, 5)));
        days[6] = (byte)(weekBits & (byte)(Math.pow(2, 6))) ==  ((byte)(Math.pow(2, 6)));
        days[0] = (byte)(weekBits & (byte)(Math.pow(2, 7))) ==  ((byte)(Math.pow(2, 7)));
        return days;
    }

    /**
     * 创建一个指定的定时器时间，定时器定在指定分钟后
     * @return
     */
    public static TimerDetailItem createAfterMinutes(int afterMinutes)
    {
        // Adds the offset to the current time and keeps the minute, dropping seconds; the result
        // is a one-shot timer with no weekdays and zero duration. Calendar months start at 0, so
        // January is stored as 1.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE,afterMinutes);
        int year = now.get(Calendar.YEAR) - 2000;
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = 0;
        TimerDetailItem timerItem = new TimerDetailItem();
        timerItem.year = year;
        timerItem.month = month;
        timerItem.day = day;
        timerItem.hour = hour;
        timerItem.minute = minute;
        timerItem.second = second;
        timerItem.weekBits = 0;
        timerItem.duration = 0 ;
        timerItem.active = false;
        return timerItem;
    }

    /**
     * 创建一个默认的定时器时间，定时器定在指定分钟后
     * @return
     */
    public static TimerDetailItem createDefault(int afterMinutes)
    {
        // Same as createAfterMinutes except that the duration is 15.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE,afterMinutes);
        int year = now.get(Calendar.YEAR) - 2000;
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = 0;
        TimerDetailItem timerItem = new TimerDetailItem();
        timerItem.year = year;
        timerItem.month = month;
        timerItem.day = day;
        timerItem.hour = hour;
        timerItem.minute = minute;
        timerItem.second = second;
        timerItem.weekBits = 0;
        timerItem.duration = 15 ;
        timerItem.active = false;
        return timerItem;
    }

    /**
     * 静态分析函数，判断一个一周天数（itemDetail.getWeekDays()）是否是所有天，这种情况用于判断该项时定时时间还是周期时间
     * @param weekDays
     * @return
     */
    static public boolean isAllDays(boolean[] weekDays)
    {
        // Any false entry returns false at once; an empty array counts as all days.
        for (int i = 0; i < weekDays.length; i++)
            if(weekDays[i] != true) return false;
        return true;
    }

    /**
     * 静态分析函数，判断一个一周天数（itemDetail.getWeekDays()）是否一天都没有选中，这种情况用于判断该项时定时时间还是周期时间
     * @param weekDays
     * @return
     */
    static public boolean isNoDays(boolean[] weekDays)
    {
        // Any true entry returns false; an empty array counts as no days.
        for (boolean day : weekDays)
            if (day == true) return false;
        return true;
    }

    /**
     * 自身分析函数，判断本结构体是否仍会触发
     * @return 如果是定时时间且时间已过返回false，否则返回true
     */
    public boolean isInFuture()
    {
        // Only a one-shot timer can expire; a timer with any weekday set is always treated as
        // still due.
        if(isNoDays(getWeekDays()))
        {
            Calendar now = Calendar.getInstance();
            // The stored date is set onto a Calendar of now, so milliseconds carry over from now;
            // a time equal to now already counts as past.
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year + 2000);
            date.set(Calendar.MONTH, month - 1);
            date.set(Calendar.DATE, day);
            date.set(Calendar.HOUR_OF_DAY, hour);
            date.set(Calendar.MINUTE, minute);
            date.set(Calendar.SECOND,second);
            if (date.getTimeInMillis() <= now.getTimeInMillis()) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimerDetailItem item = (TimerDetailItem) o;

        // Only the UUID is compared, so two items with different settings but the same UUID are
        // equal.
        return Objects.equals(uuid, item.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * The duration byte is read unsigned, so (byte) 0xC8 becomes 200; param6 to param8 are not
     * touched.
     */
    public void setExtraParams(byte duration, byte param1, byte param2, byte param3, byte param4, byte param5)
    {
        this.duration = (int)(duration & 0xFF);
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
    }

    /**
     * Shifted by one: the int param1 goes to duration and each byte argument paramN goes to field
     * param(N-1), up to field param5; the duration is stored unmasked.
     */
    public void setIndexedParams(int param1, byte param2, byte param3, byte param4, byte param5, byte param6)
    {
        this.duration = param1;
        this.param1 = param2;
        this.param2 = param3;
        this.param3 = param4;
        this.param4 = param5;
        this.param5 = param6;
    }

    /**
     * Deactivating zeroes duration and param1 to param4, while param5 to param8 keep their values;
     * activating changes nothing else.
     */
    public void setActive(boolean active)
    {
        this.active = active;
        if(active == false)
        {
            this.active = false;
            this.duration = 0;
            this.param1 = 0;
            this.param2 = 0;
            this.param3 = 0;
            this.param4 = 0;
        }
    }

    public void setTimeOfDay(int hour, int minutes)
    {
        // Keeps the current weekday mask and reruns setSchedule, so a one-shot timer gets a new
        // date counted from now.
        boolean[] weekDays = getWeekDays();
        setSchedule(hour,minutes,weekDays);
    }

    public void setSchedule(int hour, int minutes, boolean[] weekDays) {
        // A one-shot time is placed on today; if that moment is not after now it moves to
        // tomorrow. Example: at 14:30, a request for 14:00 becomes 14:00 the next day, while 15:00
        // stays today.
        if (isNoDays(weekDays) == true) {
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();

            date.set(Calendar.HOUR_OF_DAY, hour);
            date.set(Calendar.MINUTE, minutes);
            date.set(Calendar.SECOND, 0);
            if (date.getTimeInMillis() <= now.getTimeInMillis())
                date.add(Calendar.DAY_OF_MONTH, 1);
            // Stored in the same form the factories use: year minus 2000 and months counted from
            // 1.
            year = date.get(Calendar.YEAR) - 2000;
            month = date.get(Calendar.MONTH) + 1;
            day = date.get(Calendar.DAY_OF_MONTH);
            this.hour = date.get(Calendar.HOUR_OF_DAY);
            this.minute = date.get(Calendar.MINUTE);
            this.second = date.get(Calendar.SECOND);
            weekBits = encodeWeekBits(weekDays);
        }else if (isAllDays(weekDays) == true)
        {
            // With any weekday set, the date fields are cleared to zero and only the time of day
            // and the mask are kept; the all-days and some-days branches store the same fields.
            year = 0;
            month = 0;
            day = 0;
            this.hour = hour;
            this.minute = minutes;
            this.second = 0;
            weekBits = encodeWeekBits(weekDays);
        }else
        {
            year = 0;
            month = 0;
            day = 0;
            this.hour = hour;
            this.minute = minutes;
            this.second = 0;
            weekBits = encodeWeekBits(weekDays);
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match createFromParcel exactly; booleans go as one byte, 1 for
        // true.
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
        dest.writeByte(this.weekBits);
        dest.writeInt(this.duration);
        dest.writeByte(this.param1);
        dest.writeByte(this.param2);
        dest.writeByte(this.param3);
        dest.writeByte(this.param4);
        dest.writeByte(this.param5);
        dest.writeByte(this.param6);
        dest.writeByte(this.param7);
        dest.writeByte(this.param8);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.uuid);
    }
    public static final Parcelable.Creator<TimerDetailItem> CREATOR = new Parcelable.Creator<TimerDetailItem>() {
        public TimerDetailItem createFromParcel(Parcel source) {
            // The no-arg constructor makes a new UUID, which the UUID read from the parcel then
            // replaces, so the copy equals the original.
            TimerDetailItem item = new TimerDetailItem();
            item.enabled = source.readByte() != 0;
            item.year = source.readInt();
            item.month = source.readInt();
            item.day = source.readInt();
            item.hour = source.readInt();
            item.minute = source.readInt();
            item.second = source.readInt();
            item.weekBits = source.readByte();
            item.duration = source.readInt();
            item.param1 = source.readByte();
            item.param2 = source.readByte();
            item.param3 = source.readByte();
            item.param4 = source.readByte();
            item.param5 = source.readByte();
            item.param6 = source.readByte();
            item.param7 = source.readByte();
            item.param8 = source.readByte();
            item.active = source.readByte() != 0;
            item.uuid = source.readString();
            return item;
        }

        public TimerDetailItem[] newArray(int size) {
            return new TimerDetailItem[size];
        }
    };
}
