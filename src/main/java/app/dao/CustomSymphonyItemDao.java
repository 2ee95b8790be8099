/*
 * Persists DeviceState3 items in the CustomSymphonyModeItem table, keyed by uniID, with
 * masterUniID grouping items under a parent record. The overrides give BaseDao the table, the key
 * and a mapping in which model fields land in differently named columns, for example position in
 * speed, width in color and height in colorBackground. deleteByMasterId and getByMasterId act on a
 * whole group at once, each opening the database from DatabaseManager and releasing it when done.
 * The private constructor leaves getInstance as the only entry point.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.DeviceState3;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

public class CustomSymphonyItemDao extends BaseDao {

    private CustomSymphonyItemDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(Object model) {
        return toValues((DeviceState3) model);
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getIdValue(Object model) {
        return idOf((DeviceState3) model);
    }

    @Override
    protected String getTableName() {
        return "CustomSymphonyModeItem";
    }

    private static CustomSymphonyItemDao instance;

    public static CustomSymphonyItemDao getInstance() {
        if(instance == null) {
            synchronized (CustomSymphonyItemDao.class) {
                if(instance == null) {
                    instance = new CustomSymphonyItemDao(App.getInstance());
                }
            }
        }
        return instance;
    }

    protected String idOf(DeviceState3 model) {
        return model.getUuid();
    }

    /**
     * The model's name field carries the master id: it is written to masterUniID here and read
     * back through setName by getByMasterId, so the name must hold the parent's uniID for group
     * queries to find the item. updateTime must be non-null, since getTime is called on it.
     */
    protected ContentValues toValues(DeviceState3 model) {
        ContentValues values = new ContentValues();
        values.put("uniID", model.getUuid());
        values.put("masterUniID", model.getName());
        values.put("itemIndex", model.getCount());
        values.put("recDate", model.getUpdateTime().getTime());
        values.put("runModeType", model.getIndex());
        values.put("speed", model.getPosition());
        values.put("color", model.getWidth());
        values.put("colorBackground", model.getHeight());
        values.put("isSection", model.isVisible());
        values.put("direction", model.getOffset());
        values.put("isNew", model.isOnline());
        return values;
    }

    /**
     * Removes every item of one group in a single statement on a writable database, and an id with
     * no items deletes nothing.
     */
    public void deleteByMasterId(String masterId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openWritableDatabase();
        String sql = "DELETE FROM " + getTableName() + " WHERE masterUniID=?";
        database.execSQL(sql, new Object[]{String.valueOf(masterId)});
        DatabaseManager.getInstance().releaseDatabase();
    }

    public ArrayList getByMasterId(String masterId) {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " WHERE masterUniID=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(masterId)});
        while (cursor.moveToNext()) {
            // Each row rebuilds a DeviceState3 with the false constructor argument and then sets
            // all eleven stored fields, reading isSection and isNew back as booleans.
            DeviceState3 item = new DeviceState3(false);
            item.setUuid(getString("uniID", cursor));
            item.setName(getString("masterUniID", cursor));
            item.setCount(getInt("itemIndex", cursor));
            item.setUpdateTime(getDate("recDate", cursor));
            item.setIndex(getInt("runModeType", cursor));
            item.setPosition(getInt("speed", cursor));
            item.setWidth(getInt("color", cursor));
            item.setHeight(getInt("colorBackground", cursor));
            item.setVisible(getBoolean("isSection", cursor));
            item.setOffset(getInt("direction", cursor));
            item.setOnline(getBoolean("isNew", cursor));
            list.add(item);
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

}
