/*
 * Runs the whole app start against the local servers. It adds a device account, launches the
 * splash, follows it to the pickup screen and waits for the pickup address, printing each stage.
 */
package com.weldalin.client;

import android.widget.TextView;

import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host from the launcher activity, with one device account
 * (-Demail=..., or a default), and prints the screens it reaches.
 * mvn -B -q test -Dtest=AppStart [-Demail=you@example.com]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.start();
		try {
			Host.addAccount(System.getProperty("email", "passenger@example.com"), "Ana Pop", "0722000111");
			final SplashActivity splash = Host.launch(SplashActivity.class, null);
			System.out.println("Screen: splash");
			final PickupActivity[] pickup = new PickupActivity[1];
			// follow returns null until the splash has started the next activity, and the array
			// lets the lambda store the result. waitFor's result is not checked, so after a 10 s
			// timeout the run goes on anyway.
			Host.waitFor(() -> (pickup[0] = Host.follow(splash)) != null);
			System.out.println("Registered as passenger " + Global.passenger_id + " (" + Global.getName() + ")");
			System.out.println("Screen: pickup");
			final TextView addressTv = (TextView) pickup[0].findViewById(R.id.addressTv);
			Host.waitFor(() -> !addressTv.getText().toString().equals(pickup[0].getString(R.string.searching)));
			System.out.println("Pickup address: " + addressTv.getText());
		} finally {
			// Stops the servers and the app's looper threads even when a step fails.
			Host.stop();
		}
	}
}
