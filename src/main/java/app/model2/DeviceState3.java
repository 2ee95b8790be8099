/*
 * Holds per-device display and status values, such as position, size, offset and visibility, and
 * offers fixed-value lookups for types, modes and effects. The four lookups are independent lists,
 * so one number can pass one check and fail another: 4 is accepted by isValidMode but refused by
 * isModeAllowed.
 */
package app.model2;

import java.util.Date;
import java.util.UUID;

public class DeviceState3 {

    String name;

    int count;

    int index;
    boolean online;
    int position;
    int width;
    int height;
    boolean visible;
    int offset;
    String uuid;
    Date updateTime;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Static, unlike the other checks, and true only for the fourteen listed values; every other
     * int, negative ones included, returns false.
     */
    public static boolean isSupportedType(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:
            case 17:
            case 18:
            case 19:
            case 25:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    /**
     * Allow-list of fourteen values; it reads no instance field, so the result is the same for
     * every object.
     */
    public boolean isValidMode(int mode) {
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 17:
            case 18:
            case 19:
            case 25:
            case 31:
            case 32:
            case 33:
            case 34:
                return true;
            default:
                return false;
        }
    }

    /**
     * Deny-list: returns false for the fifteen listed values and true for everything else,
     * including values no other check knows.
     */
    public boolean isModeAllowed(int mode) {
        switch (mode) {
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 23:
            case 26:
            case 30:
                return false;
            default:
                return true;
        }
    }

    /**
     * Deny-list of sixteen values, built the same way as isModeAllowed; for example 25 is refused
     * here although isSupportedType accepts it.
     */
    public boolean isEffectAllowed(int effect) {
        switch (effect) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 25:
            case 27:
            case 32:
                return false;
            default:
                return true;
        }
    }

    public void setWidth(int width_) {
        this.width = width_;
    }

    public void setHeight(int height_) {
        this.height = height_;
    }

    public void setOffset(int offset_) {
        this.offset = offset_;
    }

    public void setCount(int count_) {
        this.count = count_;
    }

    public void setName(String name_) {
        this.name = name_;
    }

    public void setOnline(boolean online_) {
        this.online = online_;
    }

    public void setUpdateTime(Date updateTime_) {
        this.updateTime = updateTime_;
    }

    public void setIndex(int index_) {
        this.index = index_;
    }

    public void setVisible(boolean visible_) {
        this.visible = visible_;
    }

    public void setPosition(int position_) {
        this.position = position_;
    }

    public void setUuid(String uuid_) {
        this.uuid = uuid_;
    }

    /**
     * The only constructor: each new object gets a fresh random UUID string and the current time,
     * starts visible with zero offset, and takes online from the argument; name stays null and the
     * int fields start at 0.
     */
    public DeviceState3(boolean isOnline) {
        this.visible = true;
        this.offset = 0;
        this.uuid = UUID.randomUUID().toString();
        this.updateTime = new Date();
        this.online = isOnline;
    }
}
