package app.user;

/**
 * The name some callers use for AppSettings: the same store, plus setObject, get/setValue and the
 * empty-discovery counters.
 */
public class AppPreferences extends AppSettings {
    private static AppPreferences instance;

    private AppPreferences() {
        super(com.welrerio.wifi.Common.App.getInstance());
    }

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public void setObject(Object object, String key) {
        putObject(object, key);
    }

    public int getValue(String key, int defValue) {
        return getInt(key, defValue);
    }

    public void setValue(String key, int value) {
        putInt(key, value);
    }

    /** When LAN discovery last found no device (ms since the epoch, 0 = never). */
    public long getLastEmptyScanTime() {
        return getLong("LastEmptyScanTime", 0L);
    }

    public void setLastEmptyScanTime(long time) {
        putLong("LastEmptyScanTime", time);
    }

    /** How many discoveries in a row found no device. */
    public int getEmptyScanCount() {
        return getInt("EmptyScanCount", 0);
    }

    public void setEmptyScanCount(int count) {
        putInt("EmptyScanCount", count);
    }
}
