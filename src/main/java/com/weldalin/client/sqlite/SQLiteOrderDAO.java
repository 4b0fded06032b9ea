/*
 * Reads and writes the order history table through the database handle shared by SQLiteDAO.
 * insertAddress adds a row and then trims the non-favorite history. Other methods update a single
 * row by id (favorite flag, rating, status, request id) or work with a temporary-removal flag, so
 * favorites can be unmarked and later committed or restored. EStatus maps the stored status codes
 * to enum constants and display strings.
 */
package com.weldalin.client.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class SQLiteOrderDAO {

	public static final String TABLE_ORDER = "orderr";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ADDRESS_ID = "address_id";
	public static final String COLUMN_STREET = "street";
	public static final String COLUMN_STREET_NO = "street_number";
	public static final String COLUMN_BLOCK = "block";
	public static final String COLUMN_ENTRANCE = "entrance";
	public static final String COLUMN_NOTES = "notes";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LNG = "lng";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_CAR_INDICATIVE = "car_indicative";
	public static final String COLUMN_RATING = "rating";
	public static final String COLUMN_REVIEW = "review";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_BOOL_FAV = "favorite";
	public static final String COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS = "removed_from_history";
	public static final String COLUMN_BOOL_RATED = "rated";
	public static final String COLUMN_REQUEST_ID = "request_id";

  /**
   * With a cap of 50 and 40 rows kept, a trim leaves 40 non-favorite rows, so the next trim comes
   * after about 11 more inserts (at 51 rows) rather than after every insert.
   */
  public static final int LIMIT_NOT_FAVS = 50;
  public static final int ROWS_TO_KEEP = 40;
	
	/**
	 * Coordinates are stored as text. Flag and status columns default to 0, so a freshly inserted
	 * row is non-favorite, unrated, not pending removal and has status code 0.
	 */
	public static final String TABLE_ORDER_CREATE = 
			"create table " + TABLE_ORDER + 
			" (" + 
			COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_STREET + " text not null, " + 
			COLUMN_STREET_NO + " text, " + 
			COLUMN_BLOCK + " text, " + 
			COLUMN_ENTRANCE + " text, " + 
			COLUMN_NOTES + " text, " + 
			COLUMN_LAT + " text not null, " + 
			COLUMN_LNG + " text not null, " + 
			COLUMN_DATE + " text, " +
			COLUMN_CAR_INDICATIVE + " text, " + 
			COLUMN_RATING + " integer default 0, " + 
			COLUMN_REVIEW + " text, " +
			COLUMN_STATUS + " integer default 0, " + 
			COLUMN_BOOL_FAV + " integer default 0 ," +
			COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS + " integer default 0, " +
			COLUMN_BOOL_RATED + " integer default 0, " +
			COLUMN_REQUEST_ID + " text" +
			");";
	
	/**
	 * Projection used by both cursors; it lists the columns in table order, so cursor column
	 * indexes follow this array.
	 */
	private String[] columns = { 
			COLUMN_ID, 
			COLUMN_STREET, 
			COLUMN_STREET_NO, 
			COLUMN_BLOCK, 
			COLUMN_ENTRANCE, 
			COLUMN_NOTES, 
			COLUMN_LAT, 
			COLUMN_LNG, 
			COLUMN_DATE, 
			COLUMN_CAR_INDICATIVE, 
			COLUMN_RATING, 
			COLUMN_REVIEW,
			COLUMN_STATUS, 
			COLUMN_BOOL_FAV, 
			COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS,
			COLUMN_BOOL_RATED,
			COLUMN_REQUEST_ID
	};

	private static SQLiteOrderDAO dao = null;
	private SQLiteDatabase database = null;

	/**
	 * Keeps whatever handle SQLiteDAO holds, which is null if opening the database failed.
	 */
	protected SQLiteOrderDAO(Context context) {
		database = SQLiteDAO.getInstance(context).getDatabase();		
	}
	
	public static SQLiteOrderDAO getInstance(Context context) {
		if (dao == null) {
			
			dao = new SQLiteOrderDAO(context);
			
		}
		return dao;
	}

	/**
	 * Newest first, since _id is an autoincrement key.
	 */
	public Cursor getAllCursor() {
		return database.query(TABLE_ORDER, columns, null, null, null, null, COLUMN_ID + " DESC");
	}
	
	public Cursor getFavsCursor() {
		return database.query(TABLE_ORDER, columns, COLUMN_BOOL_FAV + " = 1", null, null, null, COLUMN_ID + " DESC");
	}
	
	/**
	 * The date is turned into text with DataUtils.formatTime before storing. Returns the new row
	 * id, or -1 if SQLiteDatabase.insert fails; the trim runs in either case.
	 */
	public long insertAddress(String street, String streetNo, String block, String entrance, String notes, String lat, String lng, long date, Context context) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STREET, street);
		values.put(COLUMN_STREET_NO, streetNo);
		values.put(COLUMN_BLOCK, block);
		values.put(COLUMN_ENTRANCE, entrance);
		values.put(COLUMN_NOTES, notes);
		values.put(COLUMN_LAT, lat);
		values.put(COLUMN_LNG, lng);
		values.put(COLUMN_DATE, DataUtils.formatTime(date, context));

		long insertId = database.insert(SQLiteOrderDAO.TABLE_ORDER, null, values);
		
		Log.d("[insertAddress] inserted row : " + insertId);
		
        checkMaxLimit();

		return insertId;
	}

	// Once the non-favorite rows exceed LIMIT_NOT_FAVS, only the newest ROWS_TO_KEEP of them are kept.
	private void checkMaxLimit() {

        // Only the row count is needed, so the cursor is closed right after getCount.
        Cursor cursor = database.query(TABLE_ORDER, null, COLUMN_BOOL_FAV + " = 0", null, null, null, null);

        if (cursor == null) {
            return;
        }

        int rowsCount = cursor.getCount();
        cursor.close();

        Log.d("[checkMaxLimit] count : " + rowsCount);

        // With 51 non-favorite rows, the subquery sorts them newest first, skips 40 via offset
        // (limit -1 means no limit in SQLite) and deletes the 11 oldest. Favorites are never
        // counted or deleted.
        if (rowsCount > LIMIT_NOT_FAVS) {
            int rowsDeleted = database.delete(TABLE_ORDER,
                    COLUMN_ID + " in (select " + COLUMN_ID + " from " + TABLE_ORDER
                            + " where " + COLUMN_BOOL_FAV + " = 0 order by " + COLUMN_ID + " DESC limit -1 offset " + ROWS_TO_KEEP + ")",
                    null);

            Log.d("[checkMaxLimit] rowsDeleted : " + rowsDeleted);
        }
    }
	
	/**
	 * Returns true when at least one row matched the id.
	 */
	public boolean setAsFavorite(int id, boolean isFavorite) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_BOOL_FAV, isFavorite ? 1 : 0);
		
		int updated = database.update(TABLE_ORDER, values, COLUMN_ID + " = " + id, null);
		
		return (updated > 0);
		
	}
	
	public void updateRateReview(int rating, String review, int id) {
	    ContentValues values = new ContentValues();
        values.put(COLUMN_RATING, rating);
        values.put(COLUMN_REVIEW, review);
        values.put(COLUMN_BOOL_RATED, 1);

        database.update(TABLE_ORDER, values, COLUMN_ID + " = " + id, null);
    }
	
	/**
	 * Marks a row as pending removal without clearing its favorite flag, so it still appears in
	 * getFavsCursor. removeTempRemovedFromFavs later commits the change, or
	 * resetTempRemovedFromFavs undoes it.
	 */
	public void setTempRemovedFromFavs(int id, boolean removed) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS, removed ? 1 : 0);
		
		database.update(TABLE_ORDER, values, COLUMN_ID + " = " + id, null);
		
	}
	
	/**
	 * Clears the pending mark on every row, which restores all pending favorites.
	 */
	public void resetTempRemovedFromFavs() {

		ContentValues values = new ContentValues();
		values.put(COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS, 0);
		
		database.update(TABLE_ORDER, values, null, null);
		
	}
	
	/**
	 * Commits pending removals: in one update, marked rows lose both the favorite flag and the
	 * mark.
	 */
	public void removeTempRemovedFromFavs() {

		ContentValues values = new ContentValues();
		values.put(COLUMN_BOOL_FAV, 0);
		values.put(COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS, 0);
		
		database.update(TABLE_ORDER, values, COLUMN_BOOL_TEMP_REMOVED_FROM_FAVS + " = 1", null);
		
	}
	
	/**
	 * A null carIndicative leaves the stored value unchanged rather than clearing it.
	 */
	public void updateStatus(short status, String carIndicative, long id) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		
		if (carIndicative != null) {
			values.put(COLUMN_CAR_INDICATIVE, carIndicative);
		}
		
		database.update(TABLE_ORDER, values, COLUMN_ID + " = " + id, null);
		
	}

	public void setRequestId(String requestId, long id) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_REQUEST_ID, requestId);

		database.update(TABLE_ORDER, values, COLUMN_ID + " = " + id, null);

	}
	
	public enum EStatus {
		STATUS_NO_CAR_AVAILABLE((short)0), 
		STATUS_FINALIZED((short)1), 
		STATUS_CANCELED_BY_CLIENT((short)2), 
		STATUS_CANCELED_BY_DRIVER((short)3);
		
		public short code;

		private EStatus(short code) {
			this.code = code;
		}

		/**
		 * Overloads the generated valueOf(String) with a numeric lookup; an unknown code falls
		 * back to STATUS_NO_CAR_AVAILABLE instead of returning null.
		 */
		public static EStatus valueOf(short value) {
			for (int i = 0; i < EStatus.values().length; i++) {
				if (EStatus.values()[i].code == value) {
					return EStatus.values()[i];	
				}
			}
			return STATUS_NO_CAR_AVAILABLE;
		}

		public String getTextDisplay(Context c) {
			String displayStr = "";
			
			// Switches on the numeric code, so the cases must match the constants' codes; an
			// unmatched code yields an empty string.
			switch (code) {
				case 0:
					displayStr = c.getString(R.string.status_no_car_available);
					break;
				case 1:
					displayStr = c.getString(R.string.status_finalized);
					break;
				case 2:
					displayStr = c.getString(R.string.status_canceled_by_client);
					break;
				case 3:
					displayStr = c.getString(R.string.status_canceled_by_driver);
					break;
			}
			
			return displayStr;
		}
	}

}
