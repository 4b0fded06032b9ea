/*
 * Shows a title-less activity used as an alert, displaying the text passed under the ALERT_TEXT
 * extra; the OK button is the only way out, since back presses are ignored.
 */
package com.weldalin.client.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.weldalin.profitaxi.client.R;

public class CustomAlertDialog extends Activity {
	public static final String ALERT_TEXT = "alertText";
	public static final int CODE_DEFAULT = 0;
	private TextView alertTextTv;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");

		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.alert_dialog);
		
		String alertText = null;
		
		if (getIntent() != null) {			
			alertText = getIntent().getStringExtra(ALERT_TEXT);
		}
		
		alertTextTv = (TextView)findViewById(R.id.text);
		
		// Without the extra, the text already in the layout stays.
		if (alertText != null) {
			alertTextTv.setText(alertText);
		}
		
		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				CustomAlertDialog.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}
}
