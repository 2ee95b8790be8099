/*
 * Holds device names waiting to be uploaded, one row per device in the WaitUploadDevName table
 * keyed by MAC address. It supplies only the BaseDao hooks: the table, the key column, the key
 * taken from SODeviceNameInfo.macAddress and the two column values, with no queries of its own.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;

import app.database.BaseDao;

public class WaitUploadDevNameDao extends BaseDao {

    private static WaitUploadDevNameDao instance;

    private WaitUploadDevNameDao(Context context) {
        super(context);
    }

    /**
     * Creates the shared instance on first call with the application object; the second check
     * under the lock prevents a duplicate.
     */
    public static WaitUploadDevNameDao getInstance()
    {
        if(null == instance) {
            synchronized (WaitUploadDevNameDao.class) {
                if(null == instance) {
                    instance = new WaitUploadDevNameDao(App.getInstance());
                }
            }
        }

        return instance;
    }


    @Override
    protected String getIdColumn() {
        return "macaddress";
    }

    @Override
    protected String getTableName() {
        return "WaitUploadDevName";
    }

    @Override
    protected String getIdValue(Object object) {
        return getMacAddress((SODeviceNameInfo) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((SODeviceNameInfo)object);
    }

    protected String getMacAddress(SODeviceNameInfo SODeviceNameInfo){return SODeviceNameInfo.macAddress;}

    /**
     * Two SODeviceNameInfo objects with the same macAddress produce the same key value, since
     * macaddress is both the id column and a stored column.
     */
    protected ContentValues buildValues(SODeviceNameInfo object)
    {
        ContentValues values = new ContentValues();
        values.put("macaddress", object.macAddress);
        values.put("deviceName",object.deviceName);

        return values;
    }
}
