/*
 * Stores SceneGroup objects in the CustomMode table keyed by uniID and reads them back, either one
 * row by id or every row. The overrides give BaseDao the table, key and column mapping, while
 * getById and getAll run their own SQL through DatabaseManager. Each opens a readable database and
 * releases it after the cursor is closed. Column names differ from the model fields: index goes to
 * runModeType, count to speed and the create date to recDate. The constructor is private, so
 * getInstance is the only way to obtain the shared instance.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.SceneGroup;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

public class CustomModeDao extends BaseDao {

    private CustomModeDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(Object model) {
        return toValues((SceneGroup) model);
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getIdValue(Object model) {
        return idOf((SceneGroup) model);
    }

    @Override
    protected String getTableName() {
        return "CustomMode";
    }

    private static CustomModeDao instance;

    public static CustomModeDao getInstance() {
        if(instance == null) {
            synchronized (CustomModeDao.class) {
                if(instance == null) {
                    instance = new CustomModeDao(App.getInstance());
                }
            }
        }
        return instance;
    }

    protected String idOf(SceneGroup model) {
        return model.getUniId();
    }

    /**
     * Stores the create date as epoch milliseconds from Date.getTime, so a SceneGroup with no
     * create date throws NullPointerException here.
     */
    protected ContentValues toValues(SceneGroup model) {
        ContentValues values = new ContentValues();
        values.put("uniID", model.getUniId());
        values.put("itemName", model.getName());
        values.put("runModeType", model.getIndex());
        values.put("speed", model.getCount());
        values.put("recDate", model.getCreateDate().getTime());
        return values;
    }

    /**
     * Returns the first matching row as a new SceneGroup, or null when no row has that id, and the
     * break stops after one row even if several match. A null uniId becomes the text "null"
     * through String.valueOf, so it matches only a key holding that literal text, not SQL NULL.
     */
    public SceneGroup getById(String uniId) {
        SceneGroup group = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " WHERE uniID=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(uniId)});
        while (cursor.moveToNext()) {
            group = new SceneGroup();
            group.setUniId(getString("uniID", cursor));
            group.setName(getString("itemName", cursor));
            group.setCreateDate(getDate("recDate", cursor));
            group.setIndex(getInt("runModeType", cursor));
            group.setCount(getInt("speed", cursor));
            break;
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return group;
    }

    /**
     * Builds one SceneGroup per row in cursor order, and returns an empty raw list when the table
     * has no rows.
     */
    public ArrayList getAll() {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = DatabaseManager.getInstance().openReadableDatabase();
        String sql = "SELECT * FROM " + getTableName() + " ";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SceneGroup group = new SceneGroup();
            group.setUniId(getString("uniID", cursor));
            group.setName(getString("itemName", cursor));
            group.setCreateDate(getDate("recDate", cursor));
            group.setIndex(getInt("runModeType", cursor));
            group.setCount(getInt("speed", cursor));
            list.add(group);
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

}
