/*
 * Shows a screen keeping the display on that tells the passenger their car, identified by the
 * car_number extra, has arrived or will arrive. It offers fixed "coming in N minutes" replies, a
 * chat button and an exit button. Each quick reply sends its request through Global.mService on a
 * new thread and posts a toast back to the UI thread once sendRequest returns. One local broadcast
 * receiver serves two actions: a shake alert that switches to the arrived text with sound and
 * animation, and a driver chat message that opens ChatActivity. The active flag makes the receiver
 * drop broadcasts while chat is in front.
 */
package com.weldalin.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.utils.Log;
import com.weldalin.client.utils.PlaySound;
import com.weldalin.profitaxi.client.R;

public class TaxiArrivedActivity extends BaseFragmentActivity {
	/**
	 * Local broadcast action that re-triggers the arrived alert while this screen is shown; the
	 * receiver registered in onCreate listens for it.
	 */
	public static final String BA_SHAKE = "com.weldalin.client.shaketext";
	
	private TextView taxiArrivedTv;
	private TextView comingNowBtn;
	private TextView coming2minBtn;
	private TextView coming5minBtn;
	private TextView chatBtn;
	private TextView exitBtn;

	private String carNumber;
	
	/**
	 * Cleared whenever this screen starts ChatActivity and set again in onResume, so broadcasts
	 * arriving while chat covers this screen are ignored rather than opening a second chat or
	 * shaking hidden text.
	 */
	private boolean active = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.taxi_arrived);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		taxiArrivedTv = (TextView) findViewById(R.id.taxiArrivedTv);
		carNumber = getIntent().getStringExtra("car_number");
		
		// Only an explicit true extra plays the buzz and shakes the text; if the extra is false or
		// absent the will-arrive wording is shown silently.
		if (getIntent().getBooleanExtra("is_taxi_arrived", false)) {
			taxiArrivedTv.setText(Html.fromHtml(String.format(getString(R.string.taxi_arrived), carNumber)));
			Global.playSound.play(PlaySound.SOUND_ID_BUZZ); 
			
			// shake the taxi has arrived text
	    	Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
	    	taxiArrivedTv.startAnimation(shake);
		} else {
			taxiArrivedTv.setText(Html.fromHtml(String.format(getString(R.string.taxi_will_arrive), carNumber)));
		}
		
		comingNowBtn = (TextView) findViewById(R.id.comingNowBtn);
		comingNowBtn.setOnClickListener(onClickListener);
		
		coming2minBtn = (TextView) findViewById(R.id.coming2minBtn);
		coming2minBtn.setOnClickListener(onClickListener);
		
		coming5minBtn = (TextView) findViewById(R.id.coming5minBtn);
		coming5minBtn.setOnClickListener(onClickListener);
		
		exitBtn = (TextView) findViewById(R.id.exitBtn);
		exitBtn.setOnClickListener(onClickListener);
		
		chatBtn = (TextView) findViewById(R.id.chatBtn);
		chatBtn.setOnClickListener(onClickListener);

		// The same receiver is registered under two filters; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
				new IntentFilter(BA_SHAKE));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
				new IntentFilter("com.weldalin.client.chatmsgfromdriver"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}
	
	@Override
	protected void onDestroy() {
		Log.d("onDestroy");
		
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so this screen is left only through chat, exit, or an incoming driver
		// message.
		return;
	}
	
	public void closeApp() {
		// Stops the background service, tells local listeners to shut down, then finishes this
		// activity.
		stopService(new Intent(this, ProfiTaxiService.class));
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
		finish();
	}
	
	// onClickListener to be used whenever a click is done on the form
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == comingNowBtn) {
				// sendRequest runs off the UI thread, and the toast is shown only after it
				// returns. The 2 and 5 minute branches differ only in the message suffix.
				Thread te = new Thread(new Runnable() {
					public void run() {
						Global.mService.sendRequest("message#coming_in_0");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(TaxiArrivedActivity.this, R.string.msg_sent, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
				te.start();
			} else if (v == coming2minBtn) {
				Thread te = new Thread(new Runnable() {
					public void run() {
						Global.mService.sendRequest("message#coming_in_2");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(TaxiArrivedActivity.this, R.string.msg_sent, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
				te.start();
				
			} else if (v == coming5minBtn) {
				Thread te = new Thread(new Runnable() {
					public void run() {
						Global.mService.sendRequest("message#coming_in_5");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(TaxiArrivedActivity.this, R.string.msg_sent, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
				te.start();
			} else if (v == chatBtn) {
				Intent myIntent = new Intent(TaxiArrivedActivity.this, ChatActivity.class);
		        startActivity(myIntent);
		        // Set after starting chat so that a shake or chat broadcast arriving before this
		        // screen resumes is dropped.
		        active = false;
			} else if (v == exitBtn) {
				closeApp();
			}
		}
	};
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (!active) {
				Log.d("[onReceive] not active, return");
				return;
			}
			String action = intent.getAction();
			if (action.equals(BA_SHAKE)) {
				Log.d("BA_SHAKE received");
				taxiArrivedTv.setText(Html.fromHtml(String.format(getString(R.string.taxi_arrived), carNumber)));
				Global.playSound.play(PlaySound.SOUND_ID_BUZZ); 
				Animation shake = AnimationUtils.loadAnimation(TaxiArrivedActivity.this, R.anim.shake);
				taxiArrivedTv.startAnimation(shake);
			} else if (action.equals("com.weldalin.client.chatmsgfromdriver")) {
				Log.d("BA_CHATMSG_FROM_DRIVER received");
				Intent myIntent = new Intent(TaxiArrivedActivity.this, ChatActivity.class);
				// Passes the driver's text on to ChatActivity under the same extra name it arrived
				// with.
				myIntent.putExtra("chatmsg_from_driver", intent.getStringExtra("chatmsg_from_driver"));
		        startActivity(myIntent);
		        active = false;
			}
		}
	};
}
