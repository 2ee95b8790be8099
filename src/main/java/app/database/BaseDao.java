/*
 * Gives table-backed data classes a shared way to save, upsert and delete rows keyed by one id
 * column. Subclasses name the table and id column, give an item's id, and turn an item into column
 * values. Each public write (save, saveAll, deleteById) opens the database through
 * DatabaseManager, does its work and then releases it, so opens and releases stay paired. The get
 * helpers read one typed column from a cursor by column name.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import app.user.Logger2;

public abstract class BaseDao {
	
	protected abstract String getTableName();
	protected abstract String getIdColumn();
	protected abstract String getIdValue(Object item);
	
	public BaseDao(Context c) {}
	
	protected abstract ContentValues toContentValues(Object item);
	
	/**
	 * Counts the rows whose id column equals the item's id and closes the cursor on both branches;
	 * a count of 1 or more means the row exists.
	 */
	protected boolean rowExists(Object item, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + getTableName() + " WHERE " + getIdColumn() + "=?", new String[]{String.valueOf(getIdValue(item))});
        cursor.moveToFirst();
 
        if (cursor.getInt(0) > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }
	
	protected void insertRow(Object item, SQLiteDatabase db) {
        ContentValues cv = toContentValues(item);
        // The id is put after toContentValues runs, so it replaces any value that map held for the
        // id column; updateRow does not add it, because its WHERE clause already picks the row.
        cv.put(getIdColumn(), getIdValue(item));
        if (db.insert(getTableName(), null, cv) == -1) {
            Logger2.error("InsertPromoItem Error");
        }
    }
 
    protected void updateRow(Object item, SQLiteDatabase db) {
        ContentValues cv = toContentValues(item);
        if (db.update(getTableName(), cv, getIdColumn() + "=?", new String[]{getIdValue(item)}) == -1) {
            Logger2.error("InsertPromoItem Error");
        }
    }
    
    public void save(Object item) {
    	SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
    	
    	upsertRow(item, db);
    	
    	DatabaseManager.getInstance().releaseDatabase();
    }
    
    /**
     * Opens the database once for the whole list and upserts the items in list order; an empty
     * list only opens and releases.
     */
    public void saveAll(ArrayList<?> items) {
    	SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
    	
    	for(Object item : items) {
    		upsertRow(item, db);
    	}
    	
    	DatabaseManager.getInstance().releaseDatabase();
    }
    
    public void deleteById(String id) {
    	SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
    	
    	db.delete(getTableName(), getIdColumn() + "=?", new String[]{id});
    	
    	DatabaseManager.getInstance().releaseDatabase();
    }
    
    protected void upsertRow(Object item, SQLiteDatabase db) {
    	if(rowExists(item, db)) {
        	updateRow(item, db);
        } else {
        	insertRow(item, db);
        }
    }
    
    public String getString(String column, Cursor cursor) {
    	return cursor.getString(cursor.getColumnIndex(column));
    }
    
    public int getInt(String column, Cursor cursor) {
    	return cursor.getInt(cursor.getColumnIndex(column));
    }
    
    public boolean getBoolean(String column, Cursor cursor) {
    	// Only a stored 1 reads as true; 0, 2 or any other number reads as false.
    	return cursor.getInt(cursor.getColumnIndex(column)) == 1;
    }
    
    public Date getDate(String column, Cursor cursor) {
    	long time = cursor.getLong(cursor.getColumnIndex(column));
    	return new Date(time);
    }
}
