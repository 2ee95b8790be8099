/*
 * Keeps DeviceGroup records in the CustomSymphonyMode table keyed by uniID, with the group's
 * expanded flag stored in the isNew column. toValues writes a group and readRow turns a cursor row
 * back into one, so both must name the same four columns. getById and getByNewFlag share readRow.
 * Reads open a readable database from DatabaseManager and release it after closing the cursor. The
 * shared instance comes only from getInstance, because the constructor is private.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.DeviceGroup;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

public class CustomSymphonyModeDao extends BaseDao {

    private CustomSymphonyModeDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(Object model) {
        return toValues((DeviceGroup) model);
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getIdValue(Object model) {
        return idOf((DeviceGroup) model);
    }

    @Override
    protected String getTableName() {
        return "CustomSymphonyMode";
    }

    private static CustomSymphonyModeDao instance;

    public static CustomSymphonyModeDao getInstance() {
        if(instance == null) {
            synchronized (CustomSymphonyModeDao.class) {
                if(instance == null) {
                    instance = new CustomSymphonyModeDao(App.getInstance());
                }
            }
        }
        return instance;
    }

    protected String idOf(DeviceGroup model) {
        return model.getUniId();
    }

    protected ContentValues toValues(DeviceGroup model) {
        ContentValues values = new ContentValues();
        values.put("uniID", model.getUniId());
        values.put("itemName", model.getName());
        values.put("isNew", model.isExpanded());
        values.put("recDate", model.getCreateDate().getTime());
        return values;
    }

    /**
     * Yields the first row with that id, or null when there is none.
     */
    public DeviceGroup getById(String uniId) {
        DeviceGroup group = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " WHERE uniID=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(uniId)});
        while (cursor.moveToNext()) {
            group = readRow(cursor);
            break;
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return group;
    }

    /**
     * Reads the whole table and filters in Java rather than in SQL. With rows whose isNew values
     * are true, false, true, a call with true returns the first and third groups in cursor order.
     */
    public ArrayList getByNewFlag(boolean isNew) {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM " + getTableName();
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DeviceGroup group = readRow(cursor);
            if(group.isExpanded() == isNew) {
                list.add(group);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

    /**
     * Reads only the current row, so the caller must already have moved the cursor onto a valid
     * row.
     */
    private DeviceGroup readRow(Cursor cursor) {
        DeviceGroup group = new DeviceGroup();
        group.setUniId(getString("uniID", cursor));
        group.setName(getString("itemName", cursor));
        group.setExpanded(getBoolean("isNew", cursor));
        group.setCreateDate(getDate("recDate", cursor));
        return group;
    }

}
