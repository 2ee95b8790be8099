/*
 * Keeps one shared DatabaseManager that hands out a single SQLiteDatabase and counts its opens, so
 * many callers can share one connection. The first open fetches the database from DatabaseHelper.
 * Each release lowers the count, and the release that brings it to 0 closes the database.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welrerio.wifi.Common.App;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
	private static DatabaseManager instance;
	private AtomicInteger openCount = new AtomicInteger();
	private SQLiteDatabase database;
	private DatabaseHelper helper;
	
	private DatabaseManager(Context con) {
		helper = new DatabaseHelper(con);
	}
	
	public static DatabaseManager getInstance(Context con) {
		if(instance == null) {
			synchronized (DatabaseManager.class) {
				if(instance == null) {
					instance = new DatabaseManager(con.getApplicationContext());
				}
			}
		}
			
		return instance;
	}
	
	public static DatabaseManager getInstance() {
		return getInstance(App.getInstance());
	}
	
	public synchronized void releaseDatabase() {
		if(openCount.decrementAndGet() == 0) {
			database.close();
		}
	}
	
	public synchronized SQLiteDatabase openReadableDatabase() {
		// Readable and writable opens share one counter, so whichever call comes first decides how
		// the shared database was fetched.
		if(openCount.incrementAndGet() == 1) {
			database = helper.getReadableDatabase();
		}
		
		return database;
	}
	
	public synchronized SQLiteDatabase openWritableDatabase() {
		if(openCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}

		return database;
	}
}
