/*
 * Maps CanvasItem objects to rows of the CanvasItemInfo table keyed by canvasUniId, supplying
 * BaseDao with the table name, id column, id value and column values through its overrides. A
 * single shared instance, built lazily from the App context, is reached through getInstance.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;

import app.database.BaseDao;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.CanvasItem;

public class CanvasItemDao extends BaseDao {

    public CanvasItemDao(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(Object model) {
        // The cast is unchecked, so passing any object that is not a CanvasItem throws
        // ClassCastException.
        return toValues((CanvasItem) model);
    }

    @Override
    protected String getIdColumn() {
        return "canvasUniId";
    }

    @Override
    protected String getIdValue(Object model) {
        return idOf((CanvasItem) model);
    }

    @Override
    protected String getTableName() {
        return "CanvasItemInfo";
    }

    private static CanvasItemDao instance;

    /**
     * The outer null test skips the lock once the instance exists, and the inner test stops two
     * threads that both saw null from building two instances.
     */
    public static CanvasItemDao getInstance() {
        if(instance == null) {
            synchronized (CanvasItemDao.class) {
                if(instance == null) {
                    instance = new CanvasItemDao(App.getInstance());
                }
            }
        }
        return instance;
    }

    protected String idOf(CanvasItem model) {
        return model.getCanvasUniId();
    }

    /**
     * Copies each of the eight fields, the id included, into a column of the same name.
     */
    protected ContentValues toValues(CanvasItem model) {
        ContentValues values = new ContentValues();

        values.put("canvasUniId", model.getCanvasUniId());
        values.put("pixel1FileMd5", model.getPixel1FileMd5());
        values.put("pixel2FileMd5", model.getPixel2FileMd5());
        values.put("pixel3FileMd5", model.getPixel3FileMd5());
        values.put("pixel4FileMd5", model.getPixel4FileMd5());
        values.put("brightness", model.getBrightness());
        values.put("frameCount", model.getFrameCount());
        values.put("frameInterval", model.getFrameInterval());

        return values;
    }

}
