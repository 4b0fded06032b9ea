/*
 * Checks that MyLocation, with two enabled providers that both hold a stored fix, first reports
 * the fix with the later time, flagged as last known. Robolectric's shadow location manager
 * supplies the providers and fixes. Each loop round makes a different provider the newer one and
 * waits on a queue that the callback fills.
 */
package com.weldalin.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.weldalin.client.utils.MyLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

	@Test
	public void newestLastKnownFixIsReported() throws Exception {
		ShadowLocationManager locations = shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(GPS_PROVIDER, true);
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
		// In the first round the network fix has time 2000 and GPS has 1000, so network must win.
		// The second round swaps the times, so a choice made by provider order instead of time
		// fails one round.
		for (String newer : new String[] { NETWORK_PROVIDER, GPS_PROVIDER }) {
			locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, GPS_PROVIDER.equals(newer) ? 2000 : 1000));
			locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, NETWORK_PROVIDER.equals(newer) ? 2000 : 1000));
			final BlockingQueue<String> reported = new ArrayBlockingQueue<String>(2);
			new MyLocation().registerLocationProviders(Host.app(), new MyLocation.LocationResult() {
				public void gotLocation(Location location, boolean isLastKnown) {
					reported.add(location.getProvider() + " " + isLastKnown);
				}
			});
			// Only the first report is checked: poll waits up to 5 s and returns null if nothing
			// came, which fails the assertion.
			assertEquals(newer + " true", reported.poll(5, TimeUnit.SECONDS));
		}
	}

	/**
	 * Both fixes share one position, so only the provider and the time tell them apart.
	 */
	private static Location fix(String provider, long time) {
		Location location = new Location(provider);
		location.setLatitude(44.4268);
		location.setLongitude(26.1025);
		location.setTime(time);
		return location;
	}
}
