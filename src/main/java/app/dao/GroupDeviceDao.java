/*
 * Persists links between groups and devices in the GroupDevice table, one row per link keyed by
 * uniID. The overrides give BaseDao the table name, the key column, the key of a GroupDevice and
 * its column values, while the public methods run their own SQL filtered on groupUuid. GroupDevice
 * fields are reused for the link: macAddress holds the device uuid and name holds the group uuid,
 * so buildValues and queryByGroupUuid must keep that mapping in step.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.GroupDevice;

public class GroupDeviceDao extends BaseDao {

    private static GroupDeviceDao instance;

    private GroupDeviceDao(Context context) {
        super(context);
    }

    /**
     * Creates the single shared instance on first use, with the application object as context; the
     * null check is repeated inside the lock so a thread that waited does not build a second
     * instance.
     */
    public static GroupDeviceDao getInstance()
    {
        if(null == instance) {
            synchronized (GroupDeviceDao.class) {
                if(null == instance) {
                    instance = new GroupDeviceDao(App.getInstance());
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
        return "GroupDevice";
    }

    @Override
    protected String getIdValue(Object object) {
        return getUniId((GroupDevice) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((GroupDevice)object);
    }

    /**
     * Removes every link of one group; String.valueOf turns a null argument into the text null, so
     * a null matches no real uuid instead of throwing.
     */
    public void deleteByGroupUuid(String groupUuid){
        DatabaseManager.getInstance().openReadableDatabase().execSQL(
                "DELETE FROM GroupDevice WHERE groupUuid=?",
                new Object[]{String.valueOf(groupUuid)}
        );
    }

    /**
     * Returns only the devUuid column of each matching row, as strings in cursor order; an unknown
     * group yields an empty list, never null.
     */
    public ArrayList queryDeviceUuids(String strGroupId){
        ArrayList deviceUuids = new ArrayList();
        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM GroupDevice WHERE groupUuid=?",
                new String[]{String.valueOf(strGroupId)}
        );

        while(cursor.moveToNext()){
            deviceUuids.add(getString("devUuid", cursor));
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return deviceUuids;

    }

    public ArrayList queryByGroupUuid(String groupUuid){
        ArrayList groupDevices = new ArrayList();

        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM GroupDevice WHERE groupUuid=?",
                new String[]{String.valueOf(groupUuid)}
        );

        while(cursor.moveToNext()){
            GroupDevice groupDevice = new GroupDevice();
            groupDevice.setMacAddress(getString("devUuid", cursor));
            groupDevice.setUniId(getString("uniID", cursor));
            // The group uuid comes from the argument rather than the row, which is the same value
            // because the WHERE clause matched on it.
            groupDevice.setName(groupUuid);
            groupDevices.add(groupDevice);
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return groupDevices;
    }

    protected String getUniId(GroupDevice Object) {
        return Object.getUniId();
    }

    /**
     * Mirror of queryByGroupUuid: macAddress goes to devUuid and name goes to groupUuid.
     */
    protected ContentValues buildValues(GroupDevice object)
    {
        ContentValues values = new ContentValues();
        values.put("uniID", object.getUniId());
        values.put("devUuid",object.getMacAddress());
        values.put("groupUuid", object.getName());

        return values;
    }

}
