/*
 * Keeps colour entries in the ModeColorItem table, each row keyed by uniID and tied to a parent
 * through masterUniID. SceneItem2 fields are reused for the columns: name carries masterUniID,
 * itemType carries colorInt and itemId carries itemNo, and buildValues and queryByMasterUniId
 * apply that mapping in opposite directions. BaseDao receives the table, key column, key value and
 * values through the overrides.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.SceneItem2;

public class ModeColorItemDao extends BaseDao {

    private static ModeColorItemDao instance;

    private ModeColorItemDao(Context context) {
        super(context);
    }

    /**
     * Builds the shared instance lazily from the application object; the check is repeated under
     * the lock so only one instance is created.
     */
    public static ModeColorItemDao getInstance()
    {
        if(null == instance) {
            synchronized (ModeColorItemDao.class) {
                if(null == instance) {
                    instance = new ModeColorItemDao(App.getInstance());
                }
            }
        }

        return instance;
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "ModeColorItem";
    }

    @Override
    protected String getIdValue(Object object) {
        return getUniId((SceneItem2) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((SceneItem2)object);
    }

    /**
     * Deletes all entries of one parent on the writable handle, then releases the database.
     */
    public void deleteByMasterUniId(String masterUniId){
        String sql = "DELETE FROM ModeColorItem WHERE masterUniID=?";
        DatabaseManager.getInstance().openWritableDatabase().execSQL(sql, new Object[]{String.valueOf(masterUniId)});
        DatabaseManager.getInstance().releaseDatabase();
    }

    protected String getUniId(SceneItem2 Object) {
        return Object.getUniId();
    }

    /**
     * Returns the parent's entries as SceneItem2 objects; there is no ORDER BY, so rows come back
     * in whatever order SQLite yields, and an unknown parent gives an empty list.
     */
    public ArrayList queryByMasterUniId(String masterUniId){
        String sql = "SELECT * FROM ModeColorItem WHERE masterUniID=?";

        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(sql, new String[]{String.valueOf(masterUniId)});

        ArrayList<SceneItem2> list = new ArrayList<>();
        while(cursor.moveToNext()){
            SceneItem2 sceneItem2 = new SceneItem2();
            sceneItem2.setUniId(getString("uniID", cursor));
            sceneItem2.setName(getString("masterUniID", cursor));
            sceneItem2.setItemType(getInt("colorInt", cursor));
            sceneItem2.setItemId(getInt("itemNo", cursor));
            list.add(sceneItem2);
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return list;
    }

    /**
     * Must stay the inverse of queryByMasterUniId: name is written to masterUniID, itemType to
     * colorInt and itemId to itemNo.
     */
    protected ContentValues buildValues(SceneItem2 object)
    {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getUniId());
        values.put("masterUniID",object.getName());
        values.put("colorInt", object.getItemType());
        values.put("itemNo", object.getItemId());

        return values;
    }
}
