/*
 * Maps rows of the DeviceInfo table to DeviceInfo objects and back, as a single shared instance
 * built on BaseDao. BaseDao gets the table name, the uniID key column, an item's key and its
 * column values through the four overrides, while the three query methods read rows themselves.
 * Every query opens a readable database from DatabaseManager, walks the cursor, closes it and then
 * releases the database, so each open is paired with one release.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;

import app.database.BaseDao;
import app.database.DatabaseManager;

import java.util.ArrayList;

public class DeviceInfoDao extends BaseDao {
    /**
     * Created lazily by getInstance and null until the first call.
     */
    private static DeviceInfoDao instance = null;

    private DeviceInfoDao(Context context) {
        super(context);
    }

    /**
     * The outer test skips locking once the instance exists, and the inner test inside the class
     * lock stops two threads that both saw null from each building one. The application object
     * from App.getInstance() is the context, so no caller's context is kept.
     */
    public static DeviceInfoDao getInstance() {
        if (instance == null) {
            synchronized ((DeviceInfoDao.class)) {
                if (instance == null) {
                    instance = new DeviceInfoDao(App.getInstance());
                }
            }
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return "DeviceInfo";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getIdValue(Object item) {
        // The key written to uniID is the item's name, the same field findByUniId fills from
        // uniID, so a saved item is found again by its name.
        return getDeviceKey((DeviceInfo)item);
    }

    @Override
    protected ContentValues toContentValues(Object item) {
        return buildContentValues((DeviceInfo)item);
    }

    /**
     * Returns the first row whose uniID equals paramString, or null when no row matches. Columns
     * are read uniID into name, deviceName into mac, deviceType into port, ledVersionNum into
     * version, moduleID into moduleType, available into online, connectType into state and
     * firmwareVer into ip, and buildContentValues writes the same pairs in reverse.
     */
    public DeviceInfo findByUniId(String paramString) {
        SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM DeviceInfo WHERE uniID=?";
        DeviceInfo item = null;
        Cursor cursor = db.rawQuery(sql, new String[]{paramString});
        if (cursor.moveToNext()) {
            item = new DeviceInfo();
            item.setName(getString("uniID", cursor));
            item.setMac(getString("deviceName", cursor));
            item.setPort(getInt("deviceType", cursor));
            item.setVersion(getInt("ledVersionNum", cursor));
            item.setModuleType(getString("moduleID", cursor));
            item.setOnline(getBoolean("available", cursor));
            item.setState(getInt("connectType", cursor));
            item.setIp(getString("firmwareVer", cursor));
        }
        // The cursor is closed before the release so it is not left open over a released database.
        cursor.close();

        DatabaseManager.getInstance().releaseDatabase();
        return item;
    }

    /**
     * Reads every row with the same column mapping as findByUniId; an empty table gives an empty
     * list, never null.
     */
    public ArrayList getAllDevices() {
        SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM DeviceInfo ";

        ArrayList list = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DeviceInfo item = new DeviceInfo();
            item.setName(getString("uniID", cursor));
            item.setMac(getString("deviceName", cursor));
            item.setPort(getInt("deviceType", cursor));
            item.setVersion(getInt("ledVersionNum", cursor));
            item.setModuleType(getString("moduleID", cursor));
            item.setOnline(getBoolean("available", cursor));
            item.setState(getInt("connectType", cursor));
            item.setIp(getString("firmwareVer", cursor));
            list.add(item);
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

    public ArrayList getOnlineDevices() {
        SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
        // Filters on the connectType column, which is read into state, not on available, so a
        // device whose online flag is false is still returned while its state is 2.
        String sql = "SELECT * FROM DeviceInfo WHERE connectType='2'";

        ArrayList list = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DeviceInfo item = new DeviceInfo();
            item.setName(getString("uniID", cursor));
            item.setMac(getString("deviceName", cursor));
            item.setPort(getInt("deviceType", cursor));
            item.setVersion(getInt("ledVersionNum", cursor));
            item.setModuleType(getString("moduleID", cursor));
            item.setOnline(getBoolean("available", cursor));
            item.setState(getInt("connectType", cursor));
            item.setIp(getString("firmwareVer", cursor));
            list.add(item);
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

    protected String getDeviceKey(DeviceInfo deviceItem) {
        return deviceItem.getName();
    }

    /**
     * moduleID is written from the module type's id field, and available is stored from
     * isOnline().
     */
    protected ContentValues buildContentValues(DeviceInfo item) {
        ContentValues values = new ContentValues();
        values.put("uniID", item.getName());
        values.put("deviceName", item.getMac());
        values.put("deviceType", item.getPort());
        values.put("ledVersionNum", item.getVersion());
        values.put("moduleID", item.getModuleType().id);
        values.put("available", item.isOnline());
        values.put("connectType", item.getState());
        values.put("firmwareVer", item.getIp());
        return values;
    }
}
