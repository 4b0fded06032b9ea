/*
 * Tests the results screen that lists the answering drivers. order builds that screen from the
 * intent the review screen started and waits for three cars. pick taps a row and waits for the
 * driver_accepted line. close destroys the screen so the next order can build another. The results
 * controller is the state these helpers and the @After hook share. Further tests cover the ways an
 * order ends, a pick made before the map is ready, the screen with no order, the Google map
 * version set up through Global, and DriverComparator's sort.
 */
package com.weldalin.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.skobbler.ngx.map.SKAnnotation;
import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.Order;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.skobbler.SearchResultActivity;
import com.weldalin.client.sqlite.SQLiteOrderDAO.EStatus;
import com.weldalin.client.utils.CustomAlertDialog;
import com.weldalin.client.utils.DriverComparator;
import com.weldalin.profitaxi.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The answering drivers, picking one and following the car until it arrives. */
@RunWith(RobolectricTestRunner.class)
public class PickDriverTest extends HostedTest {
	/**
	 * This is the current results screen's controller: order sets it, and close destroys and
	 * clears it.
	 */
	private ActivityController<SearchResultActivity> results;

	@After
	public void tearDown() {
		// Destroys any screen a test left open, also after a failure.
		close();
	}

	@Test
	public void pickAndFollow() throws Exception {
		SearchResultActivity screen = order(OrderTest.openOrder());
		ListView list = (ListView) screen.findViewById(R.id.driversLv);
		// The row text gives car, minutes and price, and car 103 at 5 min sits at row 2.
		assertEquals("Car 101 can be there in 2 min, 1.68", row(list, 0));
		assertEquals("Car 103 can be there in 5 min, 1.39", row(list, 2));
		pick(screen, 0);
		// Row 0 is driver 201's car 101, so the pick sends that driver's id.
		assertEquals("driver_accepted#201", Host.received("driver_accepted"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.acceptedCarLl).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pickCarLl).getVisibility());
		assertEquals("Car 101 can be there in 2 min, 1.68", OrderTest.text(screen, R.id.carAcceptedTv));
		// the car's reported positions reach the map, from the car's place towards the pickup
		assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(screen, "taxiPos") != null));
		LatLng taxi = ReflectionHelpers.getField(screen, "taxiPos");
		// The car lies north of the pickup and no further than 44.4355.
		assertTrue(taxi.latitude <= 44.4355 && taxi.latitude > Global.pickupLocation.latitude);
		Map<Integer, SKAnnotation> annotations = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mapView"), "annotations");
		// Annotation 2 is the car; annotation 1 is the pickup, as driverPickedBeforeTheMapIsReady
		// checks.
		assertEquals(taxi.longitude, annotations.get(2).getLocation().getLongitude(), 0);
		// arrival: the screen polls every 2 s
		Intent arrived = OrderTest.started(screen);
		assertEquals(TaxiArrivedActivity.class.getName(), arrived.getComponent().getClassName());
		assertTrue(arrived.getBooleanExtra("is_taxi_arrived", false));
		assertEquals("101", arrived.getStringExtra("car_number"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void endings() throws Exception {
		ReviewOrderDetailsActivity review = OrderTest.openOrder();
		// no driver picked in time
		SearchResultActivity screen = order(review);
		Host.dispatch.send("request_cancel#timeout_accept");
		// ProgressDialog is itself an AlertDialog, so this waits until another alert has replaced
		// the waiting dialog.
		assertTrue(Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(review.getString(R.string.error_timeout_message_part2), shadowOf(timeout).getMessage().toString());
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted so the screen can finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// The same review screen places each following order, so the previous results screen is
		// destroyed first.
		close();
		// cancelled by the driver
		screen = order(review);
		pick(screen, 0);
		// A request_cancel after a pick counts as the driver cancelling.
		Host.dispatch.send("request_cancel");
		Intent alert = OrderTest.started(screen);
		assertEquals(CustomAlertDialog.class.getName(), alert.getComponent().getClassName());
		assertEquals("The driver of car 101 cancelled the order.", alert.getStringExtra(CustomAlertDialog.ALERT_TEXT));
		// The newest row records the driver's cancel together with the picked car.
		assertEquals(EStatus.STATUS_CANCELED_BY_DRIVER.code + "/101", OrderTest.row(0));
		assertTrue(screen.isFinishing());
		close();
		// cancelled by the passenger
		screen = order(review);
		pick(screen, 1);
		screen.findViewById(R.id.cancelBtn).performClick();
		assertEquals("request_cancel", Host.received("request_cancel"));
		// The passenger's cancel sends request_cancel and confirms with a toast, not an alert.
		assertEquals(review.getString(R.string.cancel_request_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(EStatus.STATUS_CANCELED_BY_CLIENT.code + "/101", OrderTest.row(0));
		assertTrue(screen.isFinishing());
		close();
		// exit before the car comes: every screen closes and the service is stopped
		screen = order(review);
		pick(screen, 2);
		screen.findViewById(R.id.exitBeforeCarArrivedBtn).performClick();
		// Exit also closes the review and pickup screens and stops ProfiTaxiService.
		assertTrue(Host.waitFor(() -> review.isFinishing() && OrderTest.pickup.isFinishing()));
		assertTrue(screen.isFinishing());
		assertEquals(ProfiTaxiService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void driverPickedBeforeTheMapIsReady() throws Exception {
		ReviewOrderDetailsActivity review = OrderTest.openOrder();
		review.findViewById(R.id.callTaxiButton).performClick();
		// the map's surface comes on the looper after the screen is shown
		results = Robolectric.buildActivity(SearchResultActivity.class, OrderTest.started(review)).create().start().resume();
		SearchResultActivity screen = results.get();
		pick(screen, 0);
		Object mapView = ReflectionHelpers.getField(screen, "mapView");
		Map<Integer, SKAnnotation> annotations = ReflectionHelpers.getField(mapView, "annotations");
		// Even with the pick first, the pickup annotation (id 1) is placed at the pickup.
		assertEquals(Global.pickupLocation.latitude, annotations.get(1).getLocation().getLatitude(), 0);
	}

	@Test
	public void withoutAnOrderTheScreenCloses() {
		// With no order placed in this test, both versions finish during setup.
		assertTrue(Robolectric.buildActivity(SearchResultActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(com.weldalin.client.google.SearchResultActivity.class).setup().get().isFinishing());
	}

	/** The other version of the screen, on Google's map: the pickup, the car, and a camera on both. */
	@Test
	public void googleMapShowsPickupAndCar() {
		// The service, the pickup and a one-driver order are set up by hand instead of through the
		// review screen.
		Global.mService = Robolectric.setupService(ProfiTaxiService.class);
		Global.pickupLocation = new LatLng(-34.6037, -58.3816);
		Global.newOrder = new Order("Avenida de Mayo 500", null, 0, null, 0, null);
		// Driver 201 with car 101 is 3 min away at price 1.39, as the row text below shows.
		Global.newOrder.addDriver(new Driver(201, "101", 3, new Date(), "1.39"));
		ActivityController<com.weldalin.client.google.SearchResultActivity> google =
				Robolectric.buildActivity(com.weldalin.client.google.SearchResultActivity.class).setup();
		try {
			ListView list = (ListView) google.get().findViewById(R.id.driversLv);
			assertEquals("Car 101 can be there in 3 min, 1.39", row(list, 0));
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			// the service's broadcast of a first position, which comes before the map
			Intent position = new Intent("com.weldalin.client.updatedriverpos").putExtra("lat", -34.5937).putExtra("lon", -58.3716);
			LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(position);
			// mMap is read by reflection and stays null until the map is ready.
			assertTrue(Host.waitFor(() -> map(google.get()) != null));
			List<Marker> markers = ReflectionHelpers.getField(map(google.get()), "markers");
			assertEquals(1, markers.size());
			// A position_update for driver 201 adds the second marker.
			Host.dispatch.send("position_update#201#-34.5937,-58.3716");
			// The camera check below takes car (-34.5937,-58.3716) and pickup (-34.6037,-58.3816),
			// plus a point 0.005 north of the car at -34.5887. Latitudes then span -34.6037 to
			// -34.5887 with middle -34.5962, and longitudes span -58.3816 to -58.3716 with middle
			// -58.3766.
			assertTrue(Host.waitFor(() -> markers.size() == 2));
			// every 5 s the camera takes in the car, the pickup and a point half their gap north of the car
			assertTrue(Host.waitFor(() -> String.format(Locale.ROOT, "%.4f,%.4f", map(google.get()).getCameraPosition().target.latitude,
					map(google.get()).getCameraPosition().target.longitude).equals("-34.5962,-58.3766")));
		} finally {
			// The Google screen is torn down even if an assertion fails, since close handles only
			// the results field.
			google.pause().stop().destroy();
		}
	}

	private static GoogleMap map(com.weldalin.client.google.SearchResultActivity screen) {
		return ReflectionHelpers.getField(screen, "mMap");
	}

	@Test
	public void driverOrder() {
		Driver late = new Driver(1, "101", 5, new Date(2000), "1.39");
		Driver near = new Driver(2, "102", 3, new Date(3000), "1.39");
		Driver early = new Driver(3, "103", 5, new Date(1000), "1.39");
		List<Driver> drivers = new ArrayList<Driver>(Arrays.asList(late, near, early));
		Collections.sort(drivers, DriverComparator.getInstance());
		// Fewer minutes come first, so near at 3 leads. At equal minutes the earlier date wins, so
		// early at 1000 comes before late at 2000.
		assertEquals(Arrays.asList(near, early, late), drivers);
	}

	/** Orders a taxi from the review screen and opens the drivers' list once all three cars answered. */
	private SearchResultActivity order(ReviewOrderDetailsActivity review) {
		review.findViewById(R.id.callTaxiButton).performClick();
		// Robolectric records the start without launching it, so the screen is built from that
		// intent.
		results = Robolectric.buildActivity(SearchResultActivity.class, OrderTest.started(review)).setup();
		final ListView list = (ListView) results.get().findViewById(R.id.driversLv);
		// Waits until all three cars have answered.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3));
		return results.get();
	}

	private static void pick(SearchResultActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.driversLv);
		// The count is taken before the tap, so one new driver_accepted line shows the pick went
		// out.
		int sent = count("driver_accepted");
		// The fresh row view is passed, with its position used as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(Host.waitFor(() -> count("driver_accepted") == sent + 1));
	}

	private static int count(String prefix) {
		return (int) Host.dispatch.received().stream().filter(l -> l.startsWith(prefix)).count();
	}

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.driverTv)).getText().toString();
	}

	/** The host ends a finished screen. */
	private void close() {
		// Leaves results null, so a later call such as the @After one does nothing.
		if (results != null) results.pause().stop().destroy();
		results = null;
	}
}
