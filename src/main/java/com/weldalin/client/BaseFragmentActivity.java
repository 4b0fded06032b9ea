/*
 * Base for the app's fragment screens. Each instance listens, from onCreate until onDestroy, for a
 * local shutdown broadcast, and on receiving it closes itself and destroys the map engine.
 */
package com.weldalin.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.skobbler.ngx.SKMaps;
import com.weldalin.client.utils.Log;

public class BaseFragmentActivity extends FragmentActivity {
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every open screen built on this class has its own registered receiver, so one
			// shutdown broadcast closes all of them.
			finish();
            Log.d("is PickupActivity");
            SKMaps.getInstance().destroySKMaps();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.d(getClass().toString() + " register receiver");
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.utils.shutdown"));
	}

	@Override
	protected void onDestroy() {
        Log.d(getClass().toString() + " unregister receiver");
		// Unregistering pairs with the registration in onCreate and happens before
		// super.onDestroy.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}
