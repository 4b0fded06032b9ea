/*
 * Creates and migrates the SQLite database that holds the order table. onCreate builds the table
 * from SQLiteOrderDAO's schema string, and onUpgrade adds the request id column when the target
 * version is 2.
 */
package com.weldalin.client.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldalin.client.utils.Log;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = "calltaxi.db";

	public MySQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, MySQLiteOpenHelper.DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// TABLE_ORDER_CREATE already includes the request id column, so a fresh install at version
		// 2 needs no upgrade step.
		db.execSQL(SQLiteOrderDAO.TABLE_ORDER_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("Upgrading database from version " + oldVersion + " to "	+ newVersion + ", which will destroy all old data");
		
		// Only the target version is examined; moving to version 2 adds the column with ALTER
		// TABLE, which keeps existing rows.
		switch (newVersion) {
			case 2:
					db.execSQL("ALTER TABLE " + SQLiteOrderDAO.TABLE_ORDER + " ADD COLUMN " + SQLiteOrderDAO.COLUMN_REQUEST_ID + " text");
				break;
			}
	}

}
