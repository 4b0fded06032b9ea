/*
 * Robolectric test of TaxiArrivedActivity. setUp logs in through SplashActivity with an account
 * added to Host, then builds Global.newOrder with an accepted driver. open() launches the screen
 * with the car_number and is_taxi_arrived extras. The single test walks the screen in order: both
 * texts, the three reply buttons, a buzz from dispatch, the chat button and exit. After exit, the
 * splash kept in the field must finish and ProfiTaxiService must be stopped.
 */
package com.weldalin.client;

import android.content.Intent;
import android.widget.TextView;

import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.Order;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.profitaxi.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The taxi-arrived screen, as the car-following screen opens it once the driver is near. */
@RunWith(RobolectricTestRunner.class)
public class TaxiArrivedTest extends HostedTest {
	private SplashActivity splash;

	@Before
	public void setUp() throws Exception {
		Host.addAccount("passenger@example.com", "Ana Pop", "0722000111");
		splash = Host.launch(SplashActivity.class, null);
		// The order is built only after the start has set a positive passenger id.
		assertTrue(Host.waitFor(() -> Global.passenger_id > 0));
		Global.newOrder = new Order("Strada Teilor 12", null, 0, null, 0, null);
		Global.newOrder.setAcceptedDriver(new Driver(201, "101", 3, new Date(), "1.39"));
	}

	private static TaxiArrivedActivity open(boolean arrived) {
		Intent intent = new Intent(Host.app(), TaxiArrivedActivity.class);
		intent.putExtra("car_number", "101");
		intent.putExtra("is_taxi_arrived", arrived);
		return Host.launch(TaxiArrivedActivity.class, intent);
	}

	@Test
	public void taxiArrived() {
		TextView arrivedTv = (TextView) open(true).findViewById(R.id.taxiArrivedTv);
		assertEquals("Taxi 101 has arrived!", arrivedTv.getText().toString());
		assertEquals(1, shadowOf(arrivedTv).getAnimations().size());

		final TaxiArrivedActivity screen = open(false);
		final TextView tv = (TextView) screen.findViewById(R.id.taxiArrivedTv);
		assertEquals("Taxi 101 will arrive soon.", tv.getText().toString());
		assertTrue(shadowOf(tv).getAnimations().isEmpty());

		int[] buttons = { R.id.comingNowBtn, R.id.coming2minBtn, R.id.coming5minBtn };
		// Buttons and minutes are matched by index, so coming2minBtn must send
		// message#coming_in_2.
		String[] minutes = { "0", "2", "5" };
		for (int i = 0; i < buttons.length; i++) {
			// This clears the previous click's toast, which would otherwise satisfy the wait below
			// at once.
			ShadowToast.reset();
			screen.findViewById(buttons[i]).performClick();
			assertNotNull(Host.received("message#coming_in_" + minutes[i]));
			assertTrue(Host.waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast())));
		}

		// The text changes only after the buzz arrives, so it is awaited; the animation count is
		// then checked as for an arrived open.
		Host.dispatch.send("message#buzz");
		assertTrue(Host.waitFor(() -> tv.getText().toString().equals("Taxi 101 has arrived!")));
		assertEquals(1, shadowOf(tv).getAnimations().size());

		screen.findViewById(R.id.chatBtn).performClick();
		// getNextStartedActivity takes the intent off the queue, so a later check would not see it
		// again.
		assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.exitBtn).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(Host.waitFor(() -> splash.isFinishing()));
		assertEquals(ProfiTaxiService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}
}
