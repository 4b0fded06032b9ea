/*
 * Robolectric tests of how SplashActivity starts the app. Each test seeds state before the launch,
 * through the default shared preferences, Global fields or the shadowed connectivity manager. It
 * then checks the client_login line sent, the profile stored, the next activity, whether the
 * splash finishes, or the error dialog shown. Replies that come later are polled with
 * Host.waitFor.
 */
package com.weldalin.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedTest {
	@Test
	public void knownPassengerLogsInAgainAndGetsProfile() throws Exception {
		int id = registeredEarlier();
		// commit writes before it returns, so the id is already stored when the splash is launched
		// below.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putInt(UserProfileActivity.PASSENGER_ID, id).commit();

		final SplashActivity splash = Host.launch(SplashActivity.class, null);

		assertEquals("client_login#" + id, Host.received("client_login"));
		assertTrue(Host.waitFor(() -> "Ana".equals(Global.prefs.getString(UserProfileActivity.FIRSTNAME, null))));
		assertEquals("0722000111", Global.phone);
		// nextStarted only peeks, so every poll sees the same intent once the splash has started
		// one.
		assertTrue(Host.waitFor(() -> nextStarted(splash) == PickupActivity.class));
	}

	@Test
	public void loginAnsweredBeforeItsWaitStillGetsProfile() throws Exception {
		// Nothing is launched here, so the id and Global.prefs are set by hand before setupService
		// runs the service's onCreate.
		Global.passenger_id = registeredEarlier();
		Global.prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		Robolectric.setupService(Host.PromptService.class);
		assertTrue(Host.waitFor(() -> "Ana".equals(Global.prefs.getString(UserProfileActivity.FIRSTNAME, null))));
	}

	/** The passenger id that the dispatch stand-in gave on an earlier start. */
	private static int registeredEarlier() throws Exception {
		Socket earlier = new Socket("127.0.0.1", 8600);
		// Auto-flush sends the line on println; without it, readLine below would wait forever.
		new PrintWriter(earlier.getOutputStream(), true).println("client_insert#Ana#Pop#0722000111#ana@example.com");
		// The second '#' field is the id, so tag#12 gives 12; a reply without '#' throws
		// ArrayIndexOutOfBoundsException.
		String id = new BufferedReader(new InputStreamReader(earlier.getInputStream())).readLine().split("#")[1];
		earlier.close();
		return Integer.parseInt(id);
	}

	@Test
	public void crashFlagClosesOneLaunch() {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putBoolean(CallTaxiApplication.PREFS_APP_KILLED, true).commit();

		assertTrue(Host.launch(SplashActivity.class, null).isFinishing());
		// The default of true means this passes only if false was stored, not if the key was
		// removed.
		assertFalse(Global.prefs.getBoolean(CallTaxiApplication.PREFS_APP_KILLED, true));
		assertFalse(Host.launch(SplashActivity.class, null).isFinishing());
	}

	@Test
	public void noInternetShowsTheExitDialog() {
		// With a null active network the device has no connection, which the splash has to react
		// to.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		SplashActivity splash = Host.launch(SplashActivity.class, null);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(splash.getString(R.string.error_internet_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Global.mService);
	}

	private static Class<?> nextStarted(SplashActivity splash) {
		Intent intent = shadowOf(splash).peekNextStartedActivity();
		return intent == null ? null : shadowOf(intent).getIntentClass();
	}
}
