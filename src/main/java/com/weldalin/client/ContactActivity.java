/*
 * Contact screen that shows two numbers and places a phone call to the one whose button is tapped.
 * Each button reads its number from the matching text view at tap time, so whatever text is shown
 * there is exactly what gets dialled. Up in the action bar behaves like Back.
 */
package com.weldalin.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class ContactActivity extends BaseFragmentActivity {
	private TextView contact1Tv;
	private ImageButton call1Ib;
	private TextView contact2Tv;
	private ImageButton call2Ib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		contact1Tv = (TextView)findViewById(R.id.contact1Tv);
		contact2Tv = (TextView)findViewById(R.id.contact2Tv);

		call1Ib = (ImageButton)findViewById(R.id.call1Ib);
		call1Ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text becomes a tel: URI unchanged, so "555 123" gives "tel:555 123".
				// ACTION_CALL dials without a confirmation step and needs the CALL_PHONE
				// permission.
				String number = "tel:"+contact1Tv.getText().toString();
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
				ContactActivity.this.startActivity(callIntent);
			}
		});

		call2Ib = (ImageButton)findViewById(R.id.call2Ib);
		call2Ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = "tel:"+contact2Tv.getText().toString();
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
				ContactActivity.this.startActivity(callIntent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only home is acted on, yet returning true reports every item as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}
}
