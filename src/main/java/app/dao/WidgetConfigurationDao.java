/*
 * Saves widget settings in the WidgetConfiguration table, one row per item keyed by uniId. Rows
 * can be found or removed by widgetId or by childId; every read goes through fromCursor and every
 * write through buildValues, which cover the same nine columns. queryByWidgetId returns items
 * sorted by itemNo, the childId query keeps cursor order, and queryByUniId returns a single item
 * or null.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrerio.wifi.Common.App;

import java.util.ArrayList;

import app.database.BaseDao;
import app.database.DatabaseManager;
import app.model2.WidgetInfo;

public class WidgetConfigurationDao extends BaseDao {
    private static WidgetConfigurationDao instance;

    private WidgetConfigurationDao(Context context) {
        super(context);
    }

    /**
     * Builds the shared instance lazily from the application object, rechecking inside the lock so
     * only one is created.
     */
    public static WidgetConfigurationDao getInstance()
    {
        if(null == instance) {
            synchronized (WidgetConfigurationDao.class) {
                if(null == instance) {
                    instance = new WidgetConfigurationDao(App.getInstance());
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
        return "WidgetConfiguration";
    }

    @Override
    protected String getIdValue(Object object) {
        return getUniId((WidgetInfo) object);
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return buildValues((WidgetInfo)object);
    }


    /**
     * widgetId is an int written straight into the SQL text; for 7 the statement becomes DELETE
     * FROM WidgetConfiguration WHERE widgetId=7;
     */
    public void deleteByWidgetId(int widgetId){
        DatabaseManager.getInstance().openReadableDatabase().execSQL(
                "DELETE FROM WidgetConfiguration WHERE widgetId="+widgetId+";"
        );
    }

    /**
     * Deletes by childId with a bound argument; null becomes the text null via String.valueOf.
     */
    public void deleteByChildId(String id){
        DatabaseManager.getInstance().openReadableDatabase().execSQL(
                "DELETE FROM WidgetConfiguration WHERE childId=?",
                new Object[]{String.valueOf(id)}
        );
    }

    /**
     * Lists every item, across all widgets, that has the given childId, in cursor order; empty
     * list when none match.
     */
    public ArrayList queryByChildId(String id){
        ArrayList list = new ArrayList();

        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM WidgetConfiguration WHERE childId=?",
                new String[]{String.valueOf(id)}
        );

        while(cursor.moveToNext()){
            WidgetInfo widgetInfo = fromCursor(cursor);
            list.add(widgetInfo);
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return  list;
    }

    /**
     * Returns one widget's items sorted by itemNo ascending, so items numbered 2, 0, 1 come back
     * as 0, 1, 2; empty list if the widget has none.
     */
    public ArrayList queryByWidgetId(int widgetId){
        ArrayList list = new ArrayList();

        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM WidgetConfiguration WHERE widgetId="+widgetId+" order by itemNo asc",
                null
        );

        while(cursor.moveToNext()){
            WidgetInfo widgetInfo = fromCursor(cursor);
            list.add(widgetInfo);
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return  list;
    }

    protected String getUniId(WidgetInfo object){return object.getUniId();}

    /**
     * Returns the first matching row or null when none match; the break stops after one row even
     * if several share the uniId.
     */
    public WidgetInfo queryByUniId(String uniId){
        Cursor cursor = DatabaseManager.getInstance().openReadableDatabase().rawQuery(
                "SELECT * FROM WidgetConfiguration WHERE uniId=?",
                new String[]{String.valueOf(uniId)}
        );

        WidgetInfo widgetInfo = null;

        while(cursor.moveToNext()){
            widgetInfo = fromCursor(cursor);
            break;
        }

        cursor.close();
        DatabaseManager.getInstance().releaseDatabase();

        return widgetInfo;
    }

    /**
     * Reads the row at the cursor's current position; isOnline and isOpen come back through
     * getBoolean, matching the booleans put by buildValues.
     */
    private WidgetInfo fromCursor(Cursor cursor)
    {
        WidgetInfo widgetInfo = new WidgetInfo();
            widgetInfo.setUniId(getString("uniId", cursor));
            widgetInfo.setWidgetId(getInt("widgetId", cursor));
            widgetInfo.setType(getInt("type", cursor));
            widgetInfo.setChildId(getString("childId", cursor));
            widgetInfo.setItemNo(getInt("itemNo", cursor));
            widgetInfo.setOnline(getBoolean("isOnline", cursor));
            widgetInfo.setOpen(getBoolean("isOpen", cursor));
            widgetInfo.setChildName(getString("childName", cursor));
            widgetInfo.setValueKeep(getString("valueKeep", cursor));
        return widgetInfo;
    }

    protected ContentValues buildValues(WidgetInfo object)
    {
        ContentValues values = new ContentValues();
        values.put("uniId", object.getUniId());
        values.put("widgetId", object.getWidgetId());
        values.put("type", object.getType());
        values.put("childId",object.getChildId());
        values.put("itemNo",object.getItemNo());
        values.put("isOnline", object.isOnline());
        values.put("isOpen",object.isOpen());
        values.put("childName", object.getChildName());
        values.put("valueKeep", object.getValueKeep());

        return values;
    }
}
