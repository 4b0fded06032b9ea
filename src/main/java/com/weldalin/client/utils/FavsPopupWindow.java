/*
 * Popup that lists favourite addresses from SQLiteOrderDAO. init must run before showing it: it
 * builds a FavsAdapter over the favourites cursor and shows either the list or an empty-state
 * text. Tapping a row opens ReviewOrderDetailsActivity with that address and dismisses the popup.
 * Tapping a star flags the row as temporarily removed and posts a message that clears the
 * favourite five seconds later unless undo cancels it. Every such change reloads the cursor
 * through refreshCursorData.
 */
package com.weldalin.client.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weldalin.client.ReviewOrderDetailsActivity;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.profitaxi.client.R;

public class FavsPopupWindow extends PopupWindow {
	private Context ctx = null;
	/**
	 * Null until init; refreshCursorData dereferences it along with favsLv and noFavsTv.
	 */
	private FavsAdapter adapter = null;
	private TextView noFavsTv =  null;
	private ListView favsLv =  null;
	
	public FavsPopupWindow(Context ctx) {
		super(ctx);
		
		this.ctx = ctx;
	}

	public void init(LayoutInflater inflater) {
		View contentView = inflater.inflate(R.layout.favorites_popup, null);		
		Cursor c = SQLiteOrderDAO.getInstance(ctx).getFavsCursor();
		
		// set the List
		favsLv = (ListView)contentView.findViewById(R.id.favsLv);
		// Set the noFavs textview
		noFavsTv = (TextView)contentView.findViewById(R.id.noFavsTv);
		// set the adapter and handle clicks
		adapter = new FavsAdapter(ctx, c, false);
		
		// On an empty first load the list gets neither the adapter nor the click listener, so only
		// the empty text shows.
		if (adapter.getCount() == 0) {
			noFavsTv.setVisibility(View.VISIBLE);
			favsLv.setVisibility(View.GONE);
		} else {
			noFavsTv.setVisibility(View.GONE);
			favsLv.setAdapter(adapter);
			
			// handle clicks to show details
			favsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
	
					// A NumberFormatException below drops the tap: no activity starts and the
					// popup stays open.
					try {
						Intent i = new Intent(ctx, ReviewOrderDetailsActivity.class);
		
						Cursor c = adapter.getCursor();
						// Reads the adapter's current cursor, so the position still matches the
						// clicked row after changeCursor.
						c.moveToPosition(position);
	
						String street = getStringValue("street", c);
						String street_number = getStringValue("street_number", c);
						String block = getStringValue("block", c);
						String entrance = getStringValue("entrance", c);
						String notes = getStringValue("notes", c);
						
						String lat_str = getStringValue("lat", c);
						String lng_str = getStringValue("lng", c);
						
						// Coordinates are stored as text: "42.5" becomes 42.5, while non-numeric
						// text throws into the catch.
						double lat = Double.valueOf(lat_str);
						double lng = Double.valueOf(lng_str);
						
						// Street is always passed; optional fields are added only when non-empty,
						// so the receiver finds them absent. The street number is filled from the
						// street_number column but goes under the key street_no.
						i.putExtra("street", street);
						if (!TextUtils.isEmpty(street_number)) {
							i.putExtra("street_no", street_number);
						}
						if (!TextUtils.isEmpty(block)) {
							i.putExtra("block", block);
						}
						if (!TextUtils.isEmpty(entrance)) {
							i.putExtra("entrance", entrance);
						}
						if (!TextUtils.isEmpty(notes)) {
							i.putExtra("notes", notes);
						}
						i.putExtra("lat", lat);
						i.putExtra("lng", lng);
	
						ctx.startActivity(i);
	
						dismiss();
					} catch (NumberFormatException nfe) {
						// ignore entries whose coordinates cannot be parsed
					}
				}
			});
		}

		this.setContentView(contentView);
		// A non-null background lets the popup handle touches outside it, which with the flags
		// below makes an outside tap dismiss it.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setOutsideTouchable(true);
		this.setFocusable(true);		
		this.setAnimationStyle(R.style.FavsPopupAnimation);
	}

	public class FavsAdapter extends CursorAdapter {
		public FavsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.row_order,  parent, false);
		}
	
		@Override
		public void bindView(View view, final Context context, Cursor c) {
			final ImageView favIv = (ImageView)view.findViewById(R.id.favIv);
			final TextView addressTv = (TextView)view.findViewById(R.id.addressTv);
			final TextView undoTv = (TextView)view.findViewById(R.id.undoTv);
			
			// Rows are recycled, so the icon and text are reset before this cursor row is bound.
			favIv.setImageResource(R.drawable.ic_action_important);
			addressTv.setText(null);
	
			// Captured for the listeners; it also becomes the Message what, which keys each row's
			// pending removal.
			final int _id = c.getInt(c.getColumnIndex("_id"));
			String street = getStringValue("street", c);
			String street_number = getStringValue("street_number", c);
			String block = getStringValue("block", c);
			String entrance = getStringValue("entrance", c);
			String notes = getStringValue("notes", c);
	
			boolean removed_from_history = getBoolValue("removed_from_history", c);
	
			// Builds the row label. Street "Main", number "12" and block "B", with no entrance or
			// notes, give "Main, " + the no string + "12, " + the block string + " B".
			StringBuffer sb = new StringBuffer(street);
			if (!TextUtils.isEmpty(street_number)) {
				sb.append(", ");
				sb.append(ctx.getString(R.string.no));
				sb.append(street_number);
			}
			if (!TextUtils.isEmpty(block)) {
				sb.append(", ");
				sb.append(ctx.getString(R.string.block));
				sb.append(" ");
				sb.append(block);
			}
			if (!TextUtils.isEmpty(entrance)) {
				sb.append(", ");
				sb.append(ctx.getString(R.string.entrance));
				sb.append(" ");
				sb.append(entrance);
			}
			if (!TextUtils.isEmpty(notes)) {
				sb.append(", ");
				sb.append(notes);
			}
	
			addressTv.setText(sb.toString());	
	
			// Both branches are needed because a recycled row may carry the other visibility.
			if (removed_from_history) {
				view.findViewById(R.id.removeRl).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.removeRl).setVisibility(View.GONE);
			}
	
			favIv.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Log.d("fav clicked for _id " + _id);
					
					SQLiteOrderDAO.getInstance(context).setTempRemovedFromFavs(_id, true);
					
					// The reload shows the temporary flag at once. Each star tap posts its own
					// message, and all of them share this row's _id.
					refreshCursorData();
					
					// remove for good unless undone within 5 seconds
					handler.sendMessageDelayed(handler.obtainMessage(_id), 5000L);
				}
			});
	
			undoTv.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Log.d("undoTv clicked for _id " + _id);
					
					// Undo clears the flag, and removeMessages drops every pending message for
					// this _id. Once the five seconds have passed the favourite is already gone,
					// and only the flag is reset.
					SQLiteOrderDAO.getInstance(context).setTempRemovedFromFavs(_id, false);
					// remove message
					handler.removeMessages(_id);
					
					refreshCursorData();
				}
			});
		}
	}
	
	private String getStringValue(String colName, Cursor c) {
		return c.getString(c.getColumnIndex(colName));
	}
	
	/**
	 * Only a stored 1 counts as true; any other value reads as false.
	 */
	private boolean getBoolValue(String colName, Cursor c) {
		return (c.getInt(c.getColumnIndex(colName)) == 1);
	}

	/**
	 * Bound to the main looper, so the database change and the view updates run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// remove from favorites for good
			int _id = msg.what;
			
			Log.d("[handdler] handleMessage _id " + _id);
			
			SQLiteOrderDAO.getInstance(ctx).setTempRemovedFromFavs(_id, false);
			SQLiteOrderDAO.getInstance(ctx).setAsFavorite(_id, false);
			
			refreshCursorData();
		}
	};
	
	/**
	 * changeCursor closes the previous cursor. Visibility is recomputed because a removal can
	 * empty the list or an undo can refill it.
	 */
	private void refreshCursorData() {
		Cursor c = SQLiteOrderDAO.getInstance(ctx).getFavsCursor();
		adapter.changeCursor(c);
		
		if (adapter.getCount() == 0) {
			favsLv.setVisibility(View.GONE);
			noFavsTv.setVisibility(View.VISIBLE);
		} else {
			favsLv.setVisibility(View.VISIBLE);
			noFavsTv.setVisibility(View.GONE);
		}		
	}
}
