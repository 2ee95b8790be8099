/*
 * Maps scene actions between SceneAction objects and the SceneDetailItem table, keyed by uniId and
 * grouped under a parent by masterUniID. fromCursor and buildValues mirror each other over the
 * same thirteen columns, including the generic value1 to value4 integers, the value5 string and
 * two dates. BaseDao gets the table, key and values through the overrides, while the delete and
 * query by parent run direct SQL with a bound masterUniID.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.SceneAction;

public class SceneDetailItemDao extends BaseDao {

    private static SceneDetailItemDao instance;

    private SceneDetailItemDao(Context context) {
        super(context);
    }

    /**
     * Single shared instance created on first call with the application object; the recheck inside
     * the lock stops a second one being built.
     */
    public static SceneDetailItemDao getInstance()
    {
        if(null == instance) {
            synchronized (SceneDetailItemDao.class) {
                if(null == instance) {
                    instance = new SceneDetailItemDao(App.getInstance());
                }
            }
        }

        return instance;
    }


    @Override
    protected String getIdColumn() {
        return "uniId";
    }

    @Override
    protected String getTableName() {
        return "SceneDetailItem";
    }

    @Override
    protected String getIdValue(Object object) {
        return getUniId((SceneAction) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((SceneAction)object);
    }

    /**
     * Removes every action under one parent and then releases the database; a null id is bound as
     * the text null.
     */
    public void deleteByMasterUniId(String masterUniID){
        String sql = "DELETE FROM SceneDetailItem WHERE masterUniID=?;";

        DatabaseManager.getInstance().openReadableDatabase().execSQL(sql, new Object[]{String.valueOf(masterUniID)});
        DatabaseManager.getInstance().releaseDatabase();
    }

    protected String getUniId(SceneAction sceneAction){return sceneAction.uniId;}

    /**
     * Collects all actions of one parent through fromCursor, in cursor order; a parent with no
     * actions gives an empty list.
     */
    public ArrayList queryByMasterUniId(String masterUniID){
        String sql = "SELECT * FROM SceneDetailItem  WHERE masterUniID=?";
        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(sql, new String[]{String.valueOf(masterUniID)});
        ArrayList list = new ArrayList();
        while(cursor.moveToNext()){
            SceneAction item = fromCursor(cursor);
            list.add(item);
        }
        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

    /**
     * Reads the row at the cursor's current position without moving it, so the caller's loop
     * drives moveToNext.
     */
    private SceneAction fromCursor(Cursor cursor)
    {
        SceneAction sceneDetailItem = new SceneAction();
            sceneDetailItem.uniId = getString("uniId", cursor);
            sceneDetailItem.masterUniId= getString("masterUniID", cursor);
            sceneDetailItem.targetUniId= getString("targetUniId", cursor);
            sceneDetailItem.deviceType= getInt("deviceType", cursor);
            sceneDetailItem.targetType = getInt("targetType", cursor);
            sceneDetailItem.modeType = getInt("modeType", cursor);
            sceneDetailItem.value1 = getInt("value1", cursor);
            sceneDetailItem.value2 = getInt("value2", cursor);
            sceneDetailItem.value3 = getInt("value3", cursor);
            sceneDetailItem.value4= getInt("value4", cursor);
            sceneDetailItem.value5= getString("value5", cursor);
            sceneDetailItem.lastUpdateDate= getDate("lastUpdateDate", cursor);
            sceneDetailItem.recDate = getDate("recDate",cursor);
        return sceneDetailItem;
    }

    /**
     * recDate and lastUpdateDate must be non-null because getTime() is called on both; fromCursor
     * reads the same two columns back with getDate.
     */
    protected ContentValues buildValues(SceneAction object)
    {
        ContentValues values = new ContentValues();
        values.put("uniId", object.uniId);
        values.put("masterUniID",object.masterUniId);
        values.put("targetUniId", object.targetUniId);
        values.put("deviceType", object.deviceType);
        values.put("targetType", object.targetType);
        values.put("recDate",object.recDate.getTime());
        values.put("lastUpdateDate", object.lastUpdateDate.getTime());

        values.put("modeType",object.modeType);
        values.put("value1",object.value1);
        values.put("value2",object.value2);
        values.put("value3",object.value3);
        values.put("value4",object.value4);
        values.put("value5",object.value5);

        return values;
    }
}
