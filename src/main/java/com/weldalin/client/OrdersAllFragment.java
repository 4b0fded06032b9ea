/*
 * Lists every stored order from SQLiteOrderDAO.getAllCursor. Tapping a row opens
 * RateReviewActivity with the formatted address and that order's fields, then finishes the host
 * activity. Each row's star flips the order's favorite flag at once and re-queries, so the icon
 * reflects the database after every tap. A one-time toast hint appears when orders exist, and the
 * list is refreshed each time the fragment becomes visible.
 */
package com.weldalin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class OrdersAllFragment extends Fragment {

   private ListView allLv;
   private TextView noOrderTv;
   private OrdersAllAdapter adapter;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.orders_all, container, false);

      allLv = (ListView)view.findViewById(R.id.allLv);
      noOrderTv = (TextView)view.findViewById(R.id.noOrderTv);

      Cursor cursor = SQLiteOrderDAO.getInstance(getActivity()).getAllCursor();

      // autoRequery is false, so changes only appear after refreshCursorData swaps the cursor.
      adapter = new OrdersAllAdapter(getActivity(), cursor, false);
      allLv.setAdapter(adapter);

      allLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Nothing in the block parses numbers, so the catch has no path that enters it; any
            // other exception propagates.
            try {
               Intent intent = new Intent(getActivity(), RateReviewActivity.class);

               Cursor cur = adapter.getCursor();
               // Positions the adapter's shared cursor on the tapped row before reading its
               // columns.
               cur.moveToPosition(position);

               String street = getStringValue("street", cur);
               String street_number = getStringValue("street_number", cur);
               String block = getStringValue("block", cur);
               String entrance = getStringValue("entrance", cur);
               String notes = getStringValue("notes", cur);
               String date = getStringValue("date", cur);
               String car_number = getStringValue("car_indicative", cur);
               int status = getIntValue("status", cur);
               int rating = getIntValue("rating", cur);
               String review = getStringValue("review", cur);
               // rated is true only when the stored integer is exactly 1.
               boolean rated = getBoolValue("rated", cur);
               int _id = getIntValue("_id", cur);
               String requestId = getStringValue("request_id", cur);

               Log.d("requestId : " + requestId);

               // The address is formatted here by DataUtils.getAddress, so the receiving activity
               // gets one display string instead of the separate parts.
               intent.putExtra("address", DataUtils.getAddress(street, street_number, block, entrance, notes, getActivity()));
               intent.putExtra("date", date);
               intent.putExtra("car_number", car_number);
               intent.putExtra("status", status);
               intent.putExtra("rating", rating);
               intent.putExtra("review", review);
               intent.putExtra("rated", rated);
               intent.putExtra("_id", _id);
               // A null request id is sent as "", so the extra is always present as a string.
               intent.putExtra("request_id", requestId==null ? "" : requestId);

               startActivity(intent);

               // The host activity is finished, so back does not return to this list.
               getActivity().finish();

            }catch(NumberFormatException e) {}
         }
      });

      if(adapter.getCount() == 0) {
         noOrderTv.setVisibility(View.VISIBLE);
         allLv.setVisibility(View.GONE);
      }

      // Called on view creation as well as on becoming visible, so the hint can appear when this
      // tab is the first one shown.
      showHintOnce();

      return view;
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      Log.d("setUserVisibleHint " + isVisibleToUser);

      // adapter is null until onCreateView runs, so early visibility calls are ignored.
      if (isVisibleToUser && adapter!=null) {
         refreshCursorData();
         showHintOnce();
      }
   }

   private void showHintOnce() {
      // Uses its own preference key, separate from the favorites hint, so each hint is shown once
      // independently.
      if(adapter.getCount() > 0 && !Global.prefs.getBoolean("com.weldalin.client.favAddMsgShown", false)) {
         Toast.makeText(getActivity(), getString(R.string.fav_add_hint), Toast.LENGTH_LONG).show();

         SharedPreferences.Editor editor = Global.prefs.edit();
         editor.putBoolean("com.weldalin.client.favAddMsgShown", true);
         editor.commit();
      }
   }

   public void refreshCursorData() {
      Log.d("refreshCursorData");

      Cursor cursor = SQLiteOrderDAO.getInstance(getActivity()).getAllCursor();
      // changeCursor closes the old cursor after the adapter switches to the new one.
      adapter.changeCursor(cursor);

      if(adapter.getCount() == 0) {
         allLv.setVisibility(View.GONE);
         noOrderTv.setVisibility(View.VISIBLE);

      }else{
         allLv.setVisibility(View.VISIBLE);
         noOrderTv.setVisibility(View.GONE);
      }
   }

   private String getStringValue(String columnName, Cursor cursor) {
      return cursor.getString(cursor.getColumnIndex(columnName));
   }

   private boolean getBoolValue(String columnName, Cursor cursor) {
      return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
   }

   private int getIntValue(String columnName, Cursor cursor) {
      // Throws if the column is absent, because getColumnIndex then returns -1.
      return cursor.getInt(cursor.getColumnIndex(columnName));
   }

   public class OrdersAllAdapter extends CursorAdapter {

      public OrdersAllAdapter(Context context, Cursor c, boolean autoRequery) {
         super(context, c, autoRequery);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         return LayoutInflater.from(context).inflate(R.layout.row_order, parent, false);
      }

      @Override
      public void bindView(View view, final Context context, Cursor cursor) {
         ImageView favIv     = (ImageView) view.findViewById(R.id.favIv);
         TextView addressTv  = (TextView) view.findViewById(R.id.addressTv);

         // Reset for the recycled row view; the real icon is set below once the favorite flag is
         // read.
         favIv.setImageResource(R.drawable.ic_action_important_disabled);
         addressTv.setText(null);

         final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
         String street = getStringValue("street", cursor);
         String street_no = getStringValue("street_number", cursor);
         String block = getStringValue("block", cursor);
         String entrance = getStringValue("entrance", cursor);
         String notes = getStringValue("notes", cursor);
         // Captured at bind time. Since every click refreshes and rebinds the row, the next click
         // reads the updated value.
         final boolean isFav = getBoolValue("favorite", cursor);

         String address = DataUtils.getAddress(street, street_no, block, entrance, notes, OrdersAllFragment.this.getActivity());
         addressTv.setText(address);

         // A filled star means the favorite column is 1; any other value shows the disabled star.
         favIv.setImageResource(isFav ? R.drawable.ic_action_important : R.drawable.ic_action_important_disabled);

         favIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               Log.d("fav clicked for _id " + _id);
               // Writes the opposite of the bound state, so a favorite (isFav true) becomes
               // setAsFavorite(_id, false). The refresh then redraws the star from the database.
               SQLiteOrderDAO.getInstance(context).setAsFavorite(_id, !isFav);
               refreshCursorData();
            }
         });
      }
   }
}
