/*
 * Checks two SQLiteOrderDAO rules with the helpers of OrderHistoryTest. The first is the trim of
 * non-favourite orders on insert. The second is the mapping between status codes, EStatus values
 * and their display texts.
 */
package com.weldalin.client;

import com.weldalin.client.sqlite.SQLiteOrderDAO.EStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.weldalin.client.OrderHistoryTest.favourite;
import static com.weldalin.client.OrderHistoryTest.favourites;
import static com.weldalin.client.OrderHistoryTest.order;
import static com.weldalin.client.OrderHistoryTest.sql;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderTableTest extends HostedTest {
	@Test
	public void trimKeepsNewestFortyAndAllFavourites() {
		int fav1 = favourite(order("Strada Morii", "48", null, null, null, "44.4342", "26.1124"));
		int fav2 = favourite(order("Calea Veche", "76", null, null, null, "44.438", "26.097"));
		// Ids are taken as consecutive, so the first ordinary order directly follows fav2.
		int first = fav2 + 1, last = 0;
		for (int i = 0; i < 50; i++) last = order("Strada Teilor", "" + i, null, null, null, "44.4268", "26.1025");
		String others = "select count(*) || ' ' || min(_id) || ' ' || max(_id) from orderr where favorite = 0";
		// After 50 ordinary inserts nothing has been trimmed yet.
		assertEquals("50 " + first + " " + last, sql(others));
		last = order("Strada Teilor", "50", null, null, null, "44.4268", "26.1025");
		// The 51st insert leaves 40 rows. The 11 oldest go, so the lowest id left is first + 11,
		// while both favourites stay.
		assertEquals("40 " + (first + 11) + " " + last, sql(others));
		assertEquals(fav1 + "," + fav2, favourites());
	}

	@Test
	public void statusCodes() {
		String[] texts = { "No car available", "Completed", "Cancelled by you", "Cancelled by the driver" };
		for (short code = 0; code < 4; code++) {
			assertEquals(code, EStatus.valueOf(code).code);
			assertEquals(texts[code], EStatus.valueOf(code).getTextDisplay(Host.app()));
		}
		// An unknown code such as 9 falls back to STATUS_NO_CAR_AVAILABLE.
		assertEquals(EStatus.STATUS_NO_CAR_AVAILABLE, EStatus.valueOf((short) 9));
	}
}
