/*
 * Holds one process-wide handle to the writable order database. getInstance lazily builds the
 * helper and opens the database once, and other DAOs fetch it through getDatabase. If opening
 * throws an SQLException, it is logged and the database stays null, which isOpen reports as false.
 */
package com.weldalin.client.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weldalin.client.utils.Log;

public class SQLiteDAO {

	
	// Database fields
	private static SQLiteDAO dao = null;
	private SQLiteDatabase database;
	private MySQLiteOpenHelper dbHelper;

	protected SQLiteDAO(Context context) {
		dbHelper = new MySQLiteOpenHelper(context);
		open();
	}
	
	/**
	 * Once the instance exists, the Context passed on later calls is ignored.
	 */
	public static SQLiteDAO getInstance(Context context) {
		if (dao == null) {
			
			dao = new SQLiteDAO(context);
			
		}
		
		return dao;
	}

	private void open() {
		if (database == null) {
			try {
				database = dbHelper.getWritableDatabase();
				Log.i("database.getMaximumSize() = " + database.getMaximumSize());
			} catch (SQLException e) {
				Log.e("android.database.sqlite.DatabaseObjectNotClosedException : " + e.getMessage());
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public MySQLiteOpenHelper getDbHelper() {
		return dbHelper;
	}
	
	public boolean isOpen() {
		if (database == null) {
			return false;
		}
		return database.isOpen();
	}

}
