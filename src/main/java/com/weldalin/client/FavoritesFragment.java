/*
 * Shows the favorite addresses read from SQLiteOrderDAO in a list, and tapping a row opens
 * ReviewOrderDetailsActivity with that address and its coordinates, then finishes the host
 * activity. Tapping a row's star does not unfavorite it at once. The row is flagged with
 * setTempRemovedFromFavs and a message carrying its _id is posted to a main-looper handler, which
 * calls setAsFavorite(false) five seconds later unless undo cancels it. The adapter, the handler
 * and the list views are shared by the visibility callback, the view teardown and the row
 * listeners. Any of these paths can end by re-querying the cursor through refreshCursorData.
 */
package com.weldalin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class FavoritesFragment extends Fragment {

   private ListView favsLv;
   private TextView noFavsTv;
   private FavsAdapter adapter;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.d("onCreateView");

      View view = inflater.inflate(R.layout.favorites, container, false);

      // The cursor is queried before the views are looked up and becomes the adapter's initial
      // data; later queries replace it through refreshCursorData.
      Cursor cursor = SQLiteOrderDAO.getInstance(getActivity()).getFavsCursor();

      favsLv = (ListView)view.findViewById(R.id.favsLv);
      noFavsTv = (TextView)view.findViewById(R.id.noFavsTv);

      // autoRequery is false, so the list only changes when refreshCursorData swaps in a new
      // cursor.
      adapter = new FavsAdapter(getActivity(), cursor, false);

      favsLv.setAdapter(adapter);

      favsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {

               Intent intent = new Intent(getActivity(), ReviewOrderDetailsActivity.class);

               Cursor cur = adapter.getCursor();
               // The adapter's shared cursor is moved to the tapped row, so every read below comes
               // from that row.
               cur.moveToPosition(position);

               String street = getStringValue("street", cur);
               String street_number = getStringValue("street_number", cur);
               String block = getStringValue("block", cur);
               String entrance = getStringValue("entrance", cur);
               String notes = getStringValue("notes", cur);
               String lat = getStringValue("lat", cur);
               String lng = getStringValue("lng", cur);

               double latitude, longitude;
               // lat and lng are stored as text and parsed here; a value that does not parse
               // throws NumberFormatException, which the catch swallows, so the tap then opens
               // nothing.
               latitude=Double.valueOf(lat); longitude=Double.valueOf(lng);

               intent.putExtra("street", street);
               // Optional parts go into the intent only when non-empty, so the receiving activity
               // sees a missing extra rather than an empty string.
               if(!TextUtils.isEmpty(street_number)) intent.putExtra("street_no",street_number);
               if(!TextUtils.isEmpty(block)) intent.putExtra("block",block);
               if(!TextUtils.isEmpty(entrance)) intent.putExtra("entrance",entrance);
               if(!TextUtils.isEmpty(notes)) intent.putExtra("notes",notes);
               intent.putExtra("lat",latitude);
               intent.putExtra("lng",longitude);

               startActivity(intent);
               // The host activity is finished after the new one starts, so back does not return
               // to this list.
               getActivity().finish();

            }catch(NumberFormatException e) {}
         }
      });

      // Only the empty state is set here, because the layout shows the list by default;
      // refreshCursorData handles both directions later.
      if(adapter.getCount() == 0) {
         noFavsTv.setVisibility(View.VISIBLE);
         favsLv.setVisibility(View.GONE);
      }

      return view;
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      Log.d("setUserVisibleHint " + isVisibleToUser);

      // adapter is null until onCreateView has run, so visibility changes that arrive before the
      // view exists are ignored.
      if(adapter == null) return;

      if (isVisibleToUser) {
         refreshCursorData();
         showHintOnce();

      }else{
         // On hiding, every delayed removal still queued is dropped and removeTempRemovedFromFavs
         // is called in their place, so pending rows are not left waiting for a handler that no
         // longer fires.
         handler.removeCallbacksAndMessages(null);
         SQLiteOrderDAO.getInstance(getActivity()).removeTempRemovedFromFavs();

         refreshCursorData();
      }
   }

   @Override
   public void onDestroyView() {
      Log.d("onDestroyView");

      // Same cleanup as on hiding; it runs before super so getActivity is still available to the
      // DAO.
      handler.removeCallbacksAndMessages(null);
      SQLiteOrderDAO.getInstance(getActivity()).removeTempRemovedFromFavs();

      super.onDestroyView();
   }

   /**
    * Runs on the main looper, so handleMessage can touch the adapter and views directly. Each
    * message's what field is the row _id, which lets undo cancel exactly that row's message.
    */
   private Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message inputMessage) {
         int _id = inputMessage.what;
         Log.d("[handdler] handleMessage _id " + _id);
         // The temporary flag is cleared first and the favorite is then turned off, so the row
         // falls out of the favorites cursor on the refresh.
         SQLiteOrderDAO.getInstance(getActivity()).setTempRemovedFromFavs(_id, false);
         SQLiteOrderDAO.getInstance(getActivity()).setAsFavorite(_id, false);
         refreshCursorData();
      }
   };

   private void showHintOnce() {
      // The toast appears only when there is at least one favorite, and the flag in Global.prefs,
      // which must already be set, keeps it from showing again. commit writes synchronously.
      if(adapter.getCount() > 0 && !Global.prefs.getBoolean("com.weldalin.client.favRemoveMsgShown", false)) {
         Toast.makeText(getActivity(), getString(R.string.fav_remove_hint), Toast.LENGTH_LONG).show();

         SharedPreferences.Editor editor = Global.prefs.edit();
         editor.putBoolean("com.weldalin.client.favRemoveMsgShown", true);
         editor.commit();
      }
   }

   public void refreshCursorData() {
      Cursor cursor = SQLiteOrderDAO.getInstance(getActivity()).getFavsCursor();
      // changeCursor closes the previous cursor, so no cursor taken earlier from the adapter stays
      // usable after a refresh.
      adapter.changeCursor(cursor);

      if(adapter.getCount() == 0) {
         favsLv.setVisibility(View.GONE);
         noFavsTv.setVisibility(View.VISIBLE);

      }else{
         favsLv.setVisibility(View.VISIBLE);
         noFavsTv.setVisibility(View.GONE);
      }
   }

   private String getStringValue(String columnName, Cursor cursor) {
      // The column must exist in the cursor, because getColumnIndex returns -1 for an unknown
      // name.
      return cursor.getString(cursor.getColumnIndex(columnName));
   }

   private boolean getBoolValue(String columnName, Cursor cursor) {
      // Only a stored 1 counts as true; 0, 2 or any other integer gives false.
      return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
   }

   public class FavsAdapter extends CursorAdapter {

      public FavsAdapter(Context context, Cursor c, boolean autoRequery) {
         super(context, c, autoRequery);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         return LayoutInflater.from(context).inflate(R.layout.row_order, parent, false);
      }

      @Override
      public void bindView(View view, final Context context, Cursor cursor) {
         ImageView favIv    = (ImageView) view.findViewById(R.id.favIv);
         TextView addressTv = (TextView) view.findViewById(R.id.addressTv);
         TextView undoTv    = (TextView) view.findViewById(R.id.undoTv);

         // Rows are recycled, so the icon and text are reset before the new row's data is bound.
         favIv.setImageResource(R.drawable.ic_action_important);
         addressTv.setText(null);

         final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
         String street = getStringValue("street", cursor);
         String street_no = getStringValue("street_number", cursor);
         String block = getStringValue("block", cursor);
         String entrance = getStringValue("entrance", cursor);
         String notes = getStringValue("notes", cursor);
         boolean removedFromHistory = getBoolValue("removed_from_history", cursor);


         // The address is built as street plus each non-empty part. For example, street "Main",
         // number "5", entrance "B" and empty block and notes give "Main, " + no-label + "5, " +
         // entrance-label + " B". No space is added after the number label.
         StringBuffer buf = new StringBuffer(street);
         if(!TextUtils.isEmpty(street_no)) {
            buf.append(", ");
            buf.append(getString(R.string.no));
            buf.append(street_no);
         }
         if(!TextUtils.isEmpty(block)) {
            buf.append(", ");
            buf.append(getString(R.string.block));
            buf.append(" ");
            buf.append(block);
         }
         if(!TextUtils.isEmpty(entrance)) {
            buf.append(", ");
            buf.append(getString(R.string.entrance));
            buf.append(" ");
            buf.append(entrance);
         }
         if(!TextUtils.isEmpty(notes)) {
            buf.append(", ");
            buf.append(notes);
         }

         addressTv.setText(buf.toString());

         // The removeRl view is shown only when the row's removed_from_history column is 1.
         if(removedFromHistory) view.findViewById(R.id.removeRl).setVisibility(View.VISIBLE);
         else view.findViewById(R.id.removeRl).setVisibility(View.GONE);

         // A new listener is set on every bind, so the captured _id always matches the row
         // currently shown in this recycled view.
         favIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Log.d("fav clicked for _id " + _id);
               SQLiteOrderDAO.getInstance(context).setTempRemovedFromFavs(_id, true);
               refreshCursorData();

               // delay the removal
               handler.sendMessageDelayed(handler.obtainMessage(_id), 5000);
            }
         });

         // Undo clears the flag and removes all queued messages for this _id, including several
         // messages if the star was tapped more than once.
         undoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Log.d("undoTv clicked for _id " + _id);
               SQLiteOrderDAO.getInstance(context).setTempRemovedFromFavs(_id, false);
               handler.removeMessages(_id);
               refreshCursorData();
            }
         });
      }
   }
}
