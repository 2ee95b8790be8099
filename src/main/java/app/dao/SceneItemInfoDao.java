/*
 * Stores scene records in the SceneItemInfo table keyed by uniID and converts them to and from
 * SceneItem. The key comes from the scene's sceneUniId, sceneId is held in the defaultColor
 * column, and the creation date is written to and read from the craeteDate column, so fromCursor
 * and buildValues must use identical column names. Both queries share fromCursor, one over all
 * rows and one limited by userUniId.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneItem;

import java.util.ArrayList;

import app.database.BaseDao;
import app.database.DatabaseManager;

public class SceneItemInfoDao extends BaseDao {
    private static SceneItemInfoDao instance;
    private SceneItemInfoDao(Context context) {
        super(context);
    }

    /**
     * Lazily creates the one shared instance from the application object, checking again under the
     * lock so concurrent first calls build it once.
     */
    public static SceneItemInfoDao getInstance()
    {
        if(null == instance) {
            synchronized (SceneItemInfoDao.class) {
                if(null == instance) {
                    instance = new SceneItemInfoDao(App.getInstance());
                }
            }
        }

        return instance;
    }

    /**
     * Builds a SceneItem from the cursor's current row; callers advance the cursor themselves.
     */
    private SceneItem fromCursor(Cursor cursor){
        SceneItem sceneItem = new SceneItem();
        sceneItem.setCreateDate(getDate("craeteDate",cursor));
        sceneItem.setSceneId(getInt("defaultColor",cursor));
        sceneItem.setSceneName(getString("sceneName",cursor));
        sceneItem.setSceneUniId(getString("uniID",cursor));
        sceneItem.setUserUniId(getString("userUniId",cursor));
        sceneItem.setFileMd5(getString("fileMd5",cursor));
        sceneItem.setFileFormat(getString("fileFormat",cursor));

        return sceneItem;
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getTableName() {
        return "SceneItemInfo";
    }

    @Override
    protected String getIdValue(Object object) {
        return getUniId((SceneItem) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((SceneItem) object);
    }

    /**
     * Returns every stored scene for all users, or an empty list when the table has no rows.
     */
    public ArrayList queryAll(){
        String sql ="SELECT * FROM SceneItemInfo";
        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(sql,null);
        ArrayList list = new ArrayList();
        while(cursor.moveToNext()){
            list.add(fromCursor(cursor));
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

    /**
     * Filters by owner with a bound argument; a null id is turned into the text null by
     * String.valueOf.
     */
    public ArrayList queryByUserUniId(String userUniID){
        String sql ="SELECT * FROM SceneItemInfo WHERE userUniId = ?";
        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(sql, new String[]{String.valueOf(userUniID)});
        ArrayList list = new ArrayList();
        while(cursor.moveToNext()){
            list.add(fromCursor(cursor));
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();
        return list;
    }

    protected String getUniId(SceneItem Object) {
        return Object.getSceneUniId();
    }

    protected ContentValues buildValues(SceneItem object)
    {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getSceneUniId());
        values.put("sceneName",object.getSceneName());
        // createDate must be set, since getTime() is called on it before it is stored.
        values.put("craeteDate", object.getCreateDate().getTime());
        values.put("defaultColor", object.getSceneId());
        values.put("userUniId", object.getUserUniId());
        values.put("fileMd5",object.getFileMd5());
        values.put("fileFormat",object.getFileFormat());

        return values;
    }
}
