/*
 * Drives the pickup screen under Robolectric, which open() always reaches through the splash, and
 * checks several behaviours: how the map camera and Global.pickupLocation follow location fixes,
 * drags and the my-location button; that a late address answer is dropped; the dialog shown when
 * no provider is on; and where the side drawer leads. Location input goes through the shadow
 * LocationManager from lm(), as plain Location objects built by fix(). The screen's answers are
 * read back from the address TextView, the GoogleMap found by map(), and the statics
 * Global.pickupLocation and SplashActivity.currentLocation. camera() and pickupPoint() format both
 * positions the same way, so they can be compared as strings. Address text arrives later than the
 * action that causes it, so text checks poll with Host.waitFor instead of asserting at once.
 */
package com.weldalin.client;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickupTest extends HostedTest {
	@Test
	public void pickupFollowsProvidersDragAndMyLocation() {
		// The fix is stored before open() so the screen starts from it; 44.4315, 26.1001 is what
		// the camera check below expects as "44.43150,26.10010".
		lm().setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 44.4315, 26.1001));
		lm().setProviderEnabled(NETWORK_PROVIDER, true);
		final PickupActivity pickup = open();
		final TextView addressTv = (TextView) pickup.findViewById(R.id.addressTv);
		assertTrue(Host.waitFor(() -> addressTv.getText().toString().equals("Strada Castanilor 5, Bl. A3")));
		GoogleMap map = map(pickup);
		assertEquals("44.43150,26.10010", camera(map));
		// Zoom controls are checked through the field held inside the map's UiSettings, read by
		// reflection.
		assertTrue(ReflectionHelpers.<Boolean>getField(map.getUiSettings(), "zoomControls"));

		// first start: the startup dialog; its ticked box is stored with OK
		Dialog startup = ShadowDialog.getLatestDialog();
		// Right after open() the latest dialog is the startup message, and it must still be on
		// screen.
		assertTrue(startup.isShowing());
		startup.findViewById(R.id.checkBox).performClick();
		startup.findViewById(R.id.okStartup).performClick();
		// The choice is checked in both places: the in-memory flag in Global and the preference
		// under the given key.
		assertTrue(Global.startupMessageChecked);
		assertTrue(Global.prefs.getBoolean("com.dalvador.calltaxi.startupMessageChecked", false));

		// a drag towards Strada Teilor: the new centre is the pickup point, with its address
		View screen = pickup.getWindow().getDecorView();
		// From the centre the finger goes from (x+40, y+108) to (x-40, y-108), a move of 80 px
		// left and 216 px up.
		int x = screen.getWidth() / 2, y = screen.getHeight() / 2;
		drag(screen, x + 40, y + 108, x - 40, y - 108);
		String centre = camera(map);
		// The pickup point is taken from the new camera target, so both format to the same
		// five-decimal string.
		assertEquals(centre, pickupPoint());
		assertTrue(Host.waitFor(() -> addressTv.getText().toString().equals("Strada Teilor 12")));

		// after a drag a fix does not move the pickup point; the my-location button does
		lm().simulateLocation(fix(GPS_PROVIDER, 44.4342, 26.1124));
		// Waiting until the fix reaches SplashActivity.currentLocation proves it was handled, so
		// the next check that the pickup point kept its place means something.
		assertTrue(Host.waitFor(() -> SplashActivity.currentLocation.getLatitude() == 44.4342));
		assertEquals(centre, pickupPoint());
		// The click handler is called with the button's view, as a tap would do.
		pickup.onImgBtnClick(pickup.findViewById(R.id.mylocationIb));
		// The button moves the camera to the latest fix, 44.4342, 26.1124.
		assertEquals("44.43420,26.11240", camera(map));
		assertTrue(Host.waitFor(() -> addressTv.getText().toString().equals("Strada Morii 48")));

		// following again: the next fix moves the pickup point and the camera
		lm().simulateLocation(fix(NETWORK_PROVIDER, 44.4305, 26.1215));
		// Once following is back on, a network fix is followed just like a GPS one; this is polled
		// because the update lands later.
		assertTrue(Host.waitFor(() -> pickupPoint().equals("44.43050,26.12150")));
		assertEquals("44.43050,26.12150", camera(map));
	}

	@Test
	public void anAddressLookupOvertakenByALaterOneIsDropped() throws Exception {
		lm().setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 44.4315, 26.1001));
		PickupActivity pickup = open();
		final TextView addressTv = (TextView) pickup.findViewById(R.id.addressTv);
		assertTrue(Host.waitFor(() -> addressTv.getText().toString().equals("Strada Castanilor 5, Bl. A3")));
		// a drag towards Strada Teilor, then at once one on to where no address is near
		View screen = pickup.getWindow().getDecorView();
		int x = screen.getWidth() / 2, y = screen.getHeight() / 2;
		drag(screen, x + 40, y + 108, x - 40, y - 108);
		// The second drag, straight up from 100 px below the centre to 220 px above it, starts
		// before the first lookup has answered.
		drag(screen, x, y + 100, x, y - 220);
		// both lookups end before the screen takes their answers
		Thread.sleep(1500);
		// Idling the main looper runs everything the lookups posted; the text must still show the
		// first address, since neither drag's answer may replace it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Strada Castanilor 5, Bl. A3", addressTv.getText().toString());
	}

	@Test
	public void locationUpdatesEndWithTheSplash() {
		lm().setProviderEnabled(GPS_PROVIDER, true);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Setting up the splash registers location listeners with the manager; destroying the
		// splash must remove every one of them.
		assertFalse(lm().getLocationUpdateListeners().isEmpty());
		splash.pause().stop().destroy();
		assertTrue(lm().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noProviderDialogLeadsToSettings() {
		lm().setProviderEnabled(GPS_PROVIDER, false);
		lm().setProviderEnabled(NETWORK_PROVIDER, false);
		// With both GPS and network off, opening the screen brings up the no-provider dialog.
		PickupActivity pickup = open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Exactly one dialog was shown in this run, so no other dialog such as the startup message
		// came up.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(pickup.getString(R.string.no_provider_enabled), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// OK opens the system location settings for a result, with request code 7.
		dialog.findViewById(R.id.okButton).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(pickup).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(7, settings.requestCode);
	}

	@Test
	public void drawerOpensOrdersProfileContact() {
		PickupActivity pickup = open();
		ListView drawer = (ListView) pickup.findViewById(R.id.left_drawer);
		String[] labels = { "Orders", "History", "App", "My info", "Contact" };
		// The drawer holds exactly these five rows, in this order.
		assertEquals(labels.length, drawer.getCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) OrderHistoryTest.row(drawer, i).findViewById(R.id.itemTv)).getText().toString());
		}
		// Position 0 starts no activity; positions 1, 4 and 3 open OrdersActivity, ContactActivity
		// and UserProfileActivity, each checked before the next click.
		drawer.performItemClick(null, 0, 0);
		assertNull(shadowOf(pickup).getNextStartedActivity());
		drawer.performItemClick(null, 1, 1);
		assertEquals(OrdersActivity.class.getName(), shadowOf(pickup).getNextStartedActivity().getComponent().getClassName());
		drawer.performItemClick(null, 4, 4);
		assertEquals(ContactActivity.class.getName(), shadowOf(pickup).getNextStartedActivity().getComponent().getClassName());
		drawer.performItemClick(null, 3, 3);
		assertEquals(UserProfileActivity.class.getName(), shadowOf(pickup).getNextStartedActivity().getComponent().getClassName());
	}

	/** Through the splash with one device account, as the app reaches the pickup screen. */
	static PickupActivity open() {
		// With exactly one account on the device, the splash registers it and goes on without the
		// login screen.
		Host.addAccount("passenger@example.com", "Ana Pop", "0722000111");
		final SplashActivity splash = Host.launch(SplashActivity.class, null);
		// One-slot array, so the lambda can hand back the activity it found.
		final PickupActivity[] pickup = new PickupActivity[1];
		// the splash's 2 s launch delay runs on the looper's clock, here ahead of real time
		assertTrue(Host.waitFor(() -> {
			// Each poll pushes the main looper's clock on by 500 ms, so at least four polls pass
			// before the 2 s delay is over; Host.follow gives null until the splash has started
			// the pickup screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return (pickup[0] = Host.follow(splash)) != null;
		}));
		return pickup[0];
	}

	private static ShadowLocationManager lm() {
		return shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	private static GoogleMap map(PickupActivity pickup) {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) pickup.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// Idling the main looper lets the getMapAsync callback run before the holder is read;
		// without it map[0] could still be null.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** A one-finger drag on the screen, from one point to another. */
	private static void drag(View screen, float fromX, float fromY, float toX, float toY) {
		// Down at the start, one move straight to the end, then up at the end, so the screen sees
		// a single long step rather than a path.
		touch(screen, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(screen, MotionEvent.ACTION_MOVE, toX, toY);
		touch(screen, MotionEvent.ACTION_UP, toX, toY);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0, so no modifier keys are held.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static String camera(GoogleMap map) {
		// Locale.ROOT fixes '.' as the decimal sign and %.5f rounds to five places, so 44.4315
		// becomes "44.43150" whatever the device locale.
		return String.format(Locale.ROOT, "%.5f,%.5f", map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
	}

	private static String pickupPoint() {
		// Uses the same format as camera(), which lets a camera target and Global.pickupLocation
		// be compared as equal strings.
		return String.format(Locale.ROOT, "%.5f,%.5f", Global.pickupLocation.latitude, Global.pickupLocation.longitude);
	}
}
