/*
 * Stores user groups in the GroupInfo table keyed by uniID, converting between rows and LocalGroup
 * objects. BaseDao gets the table, key column, key value and column values through the overrides,
 * and the query methods rebuild LocalGroup objects with the same column mapping in reverse. Groups
 * belong to a user through the userUniId column, which the delete and per-user queries filter on,
 * and queryDefault reads the groups saved with an empty user id.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.LocalGroup;

public class GroupInfoDao extends BaseDao {

    private static GroupInfoDao instance;

    private GroupInfoDao(Context context) {
        super(context);
    }

    /**
     * Creates the shared instance on first call with the application object; the second null check
     * inside the lock keeps a waiting thread from creating another one.
     */
    public static GroupInfoDao getInstance()
    {
        if(null == instance) {
            synchronized (GroupInfoDao.class) {
                if(null == instance) {
                    instance = new GroupInfoDao(App.getInstance());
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
        return "GroupInfo";
    }

    @Override
    protected String getIdValue(Object object) {
        return getUniId((LocalGroup) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((LocalGroup)object);
    }

    /**
     * Drops all groups owned by one user; a null id becomes the text null through String.valueOf
     * and so matches no ordinary id.
     */
    public void deleteByUserUniId(String userUniId){
        String sql = "DELETE FROM GroupInfo WHERE userUniId=?";
        DatabaseManager.getInstance().openReadableDatabase()
                .execSQL(sql, new Object[]{String.valueOf(userUniId)});
    }

    /**
     * Reads every group regardless of owner; the column-to-field mapping must match buildValues,
     * for example imageName feeds description and createDate feeds recTime.
     */
    public ArrayList queryAll(){
        ArrayList<LocalGroup> list = new ArrayList();

        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM GroupInfo ",
                null
        );

        while(cursor.moveToNext()){
            LocalGroup localGroup = new LocalGroup();
            localGroup.setUniId(getString("uniID", cursor));
            localGroup.setGroupName(getString("groupName", cursor));
            localGroup.setDescription(getString("imageName", cursor));
            localGroup.setExpanded(getBoolean("isExpanded", cursor));
            localGroup.setRecTime(getInt("createDate", cursor));
            localGroup.setUserId(getString("userUniId", cursor));
            list.add(localGroup);
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return list;
    }

    /**
     * Same mapping as queryAll but limited to one owner; no match gives an empty list.
     */
    public ArrayList queryByUserUniId(String userUniId){
        ArrayList<LocalGroup> list = new ArrayList();

        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM GroupInfo WHERE userUniId=?",
                new String[]{String.valueOf(userUniId)}
        );

        while(cursor.moveToNext()){
            LocalGroup localGroup = new LocalGroup();
            localGroup.setUniId(getString("uniID", cursor));
            localGroup.setGroupName(getString("groupName", cursor));
            localGroup.setDescription(getString("imageName", cursor));
            localGroup.setExpanded(getBoolean("isExpanded", cursor));
            localGroup.setRecTime(getInt("createDate", cursor));
            localGroup.setUserId(getString("userUniId", cursor));
            list.add(localGroup);
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return list;
    }

    /**
     * Reuses queryByUserUniId with an empty id, so it returns only rows whose userUniId was saved
     * as an empty string.
     */
    public ArrayList queryDefault(){
        return queryByUserUniId("");
    }

    protected String getUniId(LocalGroup Object) {
        return Object.getUniId();
    }

    protected ContentValues buildValues(LocalGroup object)
    {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getUniId());
        values.put("groupName",object.getGroupName());
        values.put("imageName", object.getDescription());
        values.put("isExpanded", object.isExpanded());
        // recTime is stored as a Long, while both queries read it back with getInt.
        values.put("createDate", Long.valueOf(object.getRecTime()));
        values.put("userUniId", object.getUserId());
        return values;
    }
}
