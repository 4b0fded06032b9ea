/*
 * Walks the order flow from the pickup screen to the drivers' results. startApp and openOrder
 * reach the review screen, the test types fields, and the call button sends a taxi_request line
 * that the test reads through Host. The test then checks the screen started, the alert or the
 * saved order row. Answers come from Host.dispatch or are injected ahead of it with RegisterTest's
 * helpers, which need a thread id taken just before the tap. Global.newOrder and
 * Global.qTaxiRequest hold the state the request path leaves behind. The static pickup field is
 * shared with PickDriverTest.
 */
package com.weldalin.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.RevGeoAddress;
import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.skobbler.SearchResultActivity;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.sqlite.SQLiteOrderDAO.EStatus;
import com.weldalin.client.utils.CustomAlertDialog;
import com.weldalin.client.utils.Lock;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order review screen, its checks, the taxi request and the wait for an answer. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends HostedTest {
	/**
	 * This name is handed, together with a thread id, to RegisterTest.answer and awaitWaiting; it
	 * is built from Lock's class name.
	 */
	private static final String LOCK = Lock.class.getName() + ".lock";
	/**
	 * startApp sets this field, and PickDriverTest reads it to check that the pickup screen
	 * finishes.
	 */
	static PickupActivity pickup;

	@Test
	public void orderNamedCar() throws Exception {
		ReviewOrderDetailsActivity review = openOrder();
		// Name and phone come prefilled, and the street and number come from the pickup screen's
		// address.
		assertEquals("Ana Pop", text(review, R.id.nameTv));
		assertEquals("0722000111", text(review, R.id.phoneTv));
		assertEquals("Strada Teilor", text(review, R.id.pickupStreetEt));
		assertEquals("12", text(review, R.id.pickupStreetNoEt));
		assertEquals("", text(review, R.id.blockEt));
		type(review, R.id.entranceEt, "B");
		type(review, R.id.notesEt, "gate");
		type(review, R.id.carNumberEt, "102");
		review.findViewById(R.id.callTaxiButton).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		assertEquals("Searching for car 102…", shadowOf((ProgressDialog) wait).getMessage().toString());
		// Fields are joined with '#'. The address part is built from the street, No. and Entrance,
		// with the empty block left out.
		assertEquals("taxi_request#44.4268,26.1025#0,0#Strada Teilor, No.12, Entrance B#unspecified#gate#102",
				Host.received("taxi_request"));
		Intent next = started(review);
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		// The progress dialog is gone by the time the results screen starts.
		assertFalse(wait.isShowing());
		// Host.dispatch answered for car 102 with driver 202.
		Driver driver = Global.newOrder.getDrivers().get(0);
		assertEquals(202, driver.getDriverId());
		assertEquals("102", driver.getCarNumber());
		// The order row is marked finalized and keeps the answering car.
		assertEquals(EStatus.STATUS_FINALIZED.code + "/102", row(Global.newOrder.getSqliteRowId()));
	}

	@Test
	public void orderWithoutCar() throws Exception {
		ReviewOrderDetailsActivity review = openOrder();
		// a favourite car that is not in the fleet
		type(review, R.id.carNumberEt, "999");
		review.findViewById(R.id.callTaxiButton).performClick();
		// The refusal arrives as a CustomAlertDialog activity naming the car. The row is saved
		// with no car, and no order is kept.
		assertEquals("Car 999 is not available right now.", alert(review));
		assertEquals(EStatus.STATUS_NO_CAR_AVAILABLE.code + "/null", row(0));
		assertNull(Global.newOrder);
		// no car at all, said before the stand-in's cars answer
		type(review, R.id.carNumberEt, "");
		ShadowLooper held = RegisterTest.holdRequests();
		// Thread ids only grow, so the request thread that the tap starts gets a larger id than
		// since.
		long since = new Thread().getId();
		review.findViewById(R.id.callTaxiButton).performClick();
		RegisterTest.answer(held, since, LOCK, "request_cancel#no_car_available");
		// With no car asked for, the refusal shows the generic no-car text.
		assertEquals(review.getString(R.string.error_no_car_available), alert(review));
	}

	@Test
	public void cancelWhileWaiting() throws Exception {
		ReviewOrderDetailsActivity review = openOrder();
		type(review, R.id.carNumberEt, "999");
		ShadowLooper held = RegisterTest.holdRequests();
		long since = new Thread().getId();
		review.findViewById(R.id.callTaxiButton).performClick();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits until the request thread is waiting, so the cancel meets that state.
		RegisterTest.awaitWaiting(since, LOCK);
		// the waiting thread resumes only once the whole cancel has run on the UI thread
		synchronized (Global.qTaxiRequest) {
			wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Releases the held requests, so Host.dispatch still receives and answers the cancelled
		// one.
		held.unPause();
		assertEquals("request_cancel", Host.received("request_cancel"));
		// The cancelled order stays in the table as cancelled by the client, with no car.
		assertEquals(EStatus.STATUS_CANCELED_BY_CLIENT.code + "/null", row(0));
		assertFalse(wait.isShowing());
		assertTrue(Host.waitFor(() -> Global.newOrder == null));
		// the stand-in still answers the cancelled request: that answer passes before the next order
		assertTrue(Host.waitFor(() -> "request_cancel#no_car_available".equals(Global.mService.getResponseTaxiRequest())));
		// An empty car number asks for any car, and the new order must not take the old answer.
		type(review, R.id.carNumberEt, "");
		review.findViewById(R.id.callTaxiButton).performClick();
		assertEquals(SearchResultActivity.class.getName(), started(review).getComponent().getClassName());
	}

	@Test
	public void fieldChecks() throws Exception {
		startApp();
		// An addr extra fills the review from a RevGeoAddress instead of from the pickup screen's
		// order button.
		Intent intent = new Intent(pickup, ReviewOrderDetailsActivity.class)
				.putExtra("addr", new RevGeoAddress("Strada Castanilor", "5", "A3", "Bucharest"));
		ReviewOrderDetailsActivity review = Host.launch(ReviewOrderDetailsActivity.class, intent);
		assertEquals("Strada Castanilor", text(review, R.id.pickupStreetEt));
		assertEquals("A3", text(review, R.id.blockEt));
		((TextView) review.findViewById(R.id.nameTv)).setText(" #'");
		// The name now holds only a space, # and ', which the check treats as no name.
		assertToast(review, R.string.error_name_missing);
		((TextView) review.findViewById(R.id.nameTv)).setText("Ana Pop");
		((TextView) review.findViewById(R.id.phoneTv)).setText("");
		assertToast(review, R.string.error_phone_missing);
		((TextView) review.findViewById(R.id.phoneTv)).setText("0722000111");
		type(review, R.id.pickupStreetEt, "#");
		assertToast(review, R.string.error_street_missing);
		type(review, R.id.pickupStreetEt, "O'Neil #Str");
		type(review, R.id.pickupStreetNoEt, "");
		// After stripping, the block is empty like the street number, so the details check fails
		// even though an entrance is given.
		type(review, R.id.blockEt, "'");
		type(review, R.id.entranceEt, "2");
		assertToast(review, R.string.error_noblockdetails_missing);
		type(review, R.id.notesEt, "gate #3's");
		type(review, R.id.carNumberEt, "10345");
		// Five digits break the car number rule.
		assertToast(review, R.string.error_car_number_constrainght);
		// None of the rejected taps sent a request.
		assertTrue(Host.dispatch.received().stream().noneMatch(l -> l.startsWith("taxi_request")));
		type(review, R.id.carNumberEt, "1'0#3");
		review.findViewById(R.id.callTaxiButton).performClick();
		// The sent line shows the stripping: O'Neil #Str becomes ONeil Str, gate #3's becomes gate
		// 3s and 1'0#3 becomes 103. The empty number and block drop out of the address.
		assertEquals("taxi_request#44.4268,26.1025#0,0#ONeil Str, Entrance 2#unspecified#gate 3s#103",
				Host.received("taxi_request"));
	}

	@Test
	public void requestAcceptedParsing() throws Exception {
		ReviewOrderDetailsActivity review = openOrder();
		type(review, R.id.carNumberEt, "101");
		// first answer (sent before the stand-in's): up to three leading zeros go; a numeric car gets 1.68
		Driver first = firstAnswer(review, 1, "request_accepted#201#4#0000#fare 2.50");
		// 0000 loses three zeros and keeps one, and the fare 2.50 in the answer is not used.
		assertEquals("0 1.68", first.getCarNumber() + " " + first.getPrice());
		assertEquals(EStatus.STATUS_FINALIZED.code + "/0", row(Global.newOrder.getSqliteRowId()));
		// later answers: the stand-in's car 101, then the price after the word, 1.39 without a word
		assertTrue(Host.waitFor(() -> Global.newOrder.getDrivers().size() == 2));
		Host.dispatch.send("request_accepted#202#3#0102#fare 2.10");
		Host.dispatch.send("request_accepted#203#6#103#2.20");
		assertTrue(Host.waitFor(() -> Global.newOrder.getDrivers().size() == 4));
		assertEquals("0102 2.10", Global.newOrder.getDrivers().get(2).getCarNumber() + " " + Global.newOrder.getDrivers().get(2).getPrice());
		assertEquals("103 1.39", Global.newOrder.getDrivers().get(3).getCarNumber() + " " + Global.newOrder.getDrivers().get(3).getPrice());
		// first answer with a car that is not a number: zeros go, 1.39
		Driver other = firstAnswer(review, 2, "request_accepted#202#3#00AB#fare 2.50");
		assertEquals("AB 1.39", other.getCarNumber() + " " + other.getPrice());
		assertEquals(EStatus.STATUS_FINALIZED.code + "/AB", row(Global.newOrder.getSqliteRowId()));
		// The second order also gets Host.dispatch's answer, after the injected one.
		assertTrue(Host.waitFor(() -> Global.newOrder.getDrivers().size() == 2));
	}

	/** Sends the n-th request and answers it before the stand-in does. */
	private static Driver firstAnswer(ReviewOrderDetailsActivity review, int n, String answer) throws Exception {
		ShadowLooper held = RegisterTest.holdRequests();
		long since = new Thread().getId();
		review.findViewById(R.id.callTaxiButton).performClick();
		RegisterTest.answer(held, since, LOCK, answer);
		// Polls, without running the main looper, until Host.dispatch holds n taxi requests.
		waitRequest(n);
		assertEquals(SearchResultActivity.class.getName(), started(review).getComponent().getClassName());
		return Global.newOrder.getDrivers().get(0);
	}

	/** Waits until the stand-in got the n-th taxi request. */
	private static void waitRequest(final int n) throws InterruptedException {
		until(() -> Host.dispatch.received().stream().filter(l -> l.startsWith("taxi_request")).count() == n);
	}

	/** Waits for what background threads do, without running the main looper (answers must not be handled yet). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// The deadline is five seconds, checked every 5 ms, and the assertion fails the test once
		// it passes.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static void assertToast(Activity a, int message) {
		// Each check taps call and expects the toast for the first field that fails.
		a.findViewById(R.id.callTaxiButton).performClick();
		assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static String alert(Activity a) {
		// The alert is a CustomAlertDialog activity, and its text comes as an extra.
		Intent intent = started(a);
		assertEquals(CustomAlertDialog.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(CustomAlertDialog.ALERT_TEXT);
	}

	static Intent started(final Activity a) {
		// A one-slot array is used because the lambda may only capture an effectively final local.
		// Each retry consumes the next started activity, if there is one.
		final Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
		return next[0];
	}

	/** Status and car number of the order row with the id, or of the newest row for 0. */
	static String row(long id) {
		Cursor c = SQLiteOrderDAO.getInstance(Host.app()).getAllCursor();
		try {
			while (c.moveToNext()) {
				// An id of 0 matches the first row the cursor gives.
				if (c.getLong(0) == id || id == 0) {
					return c.getShort(c.getColumnIndex(SQLiteOrderDAO.COLUMN_STATUS)) + "/"
							+ c.getString(c.getColumnIndex(SQLiteOrderDAO.COLUMN_CAR_INDICATIVE));
				}
			}
			// Returns null when no row has the id.
			return null;
		} finally {
			// The cursor is closed on every path, including the return inside the loop.
			c.close();
		}
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Registers through the splash and waits for the pickup screen's address. */
	static void startApp() {
		pickup = PickupTest.open();
		// The pickup address fills in asynchronously, and the expected one starts with Strada
		// Teilor.
		assertTrue(Host.waitFor(() -> text(pickup, R.id.addressTv).startsWith("Strada Teilor")));
	}

	/** The order review as the pickup screen's order button opens it. */
	static ReviewOrderDetailsActivity openOrder() throws Exception {
		startApp();
		// The pickup screen's call button starts the review, and Host.follow returns it.
		pickup.findViewById(R.id.callTaxiButton).performClick();
		return Host.follow(pickup);
	}
}
