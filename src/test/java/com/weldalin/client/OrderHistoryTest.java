/*
 * Drives the order history screen, opened from the pickup screen's drawer. Orders are written
 * straight into the table through SQLiteOrderDAO, then the test taps stars on the all and
 * favourites tabs and reads the favourite ids back with SQL. On the favourites tab a star tap
 * marks a row for removal. The removal applies after 5 s or on a page turn, and not at all after
 * undo. Tapping a favourite starts the review screen for that address and finishes the history.
 */
package com.weldalin.client;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.sqlite.SQLiteDAO;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest extends HostedTest {
	@Test
	public void historyTogglesRemovesWithUndoAndReorders() {
		int a = order("Strada Castanilor", "5", "A3", null, null, "44.4315", "26.1001");
		int b = favourite(order("Aleea Florilor", "21", "M12", "2", "blue gate", "44.4221", "26.1088"));
		int c = favourite(order("Strada Morii", "48", null, null, null, "44.4342", "26.1124"));
		OrdersActivity orders = open(PickupTest.open());
		ListView all = (ListView) orders.findViewById(R.id.allLv);
		assertEquals(3, all.getCount());
		// a was inserted first and shows at position 2 of 3, so the newest order sits on top. Its
		// null entrance and notes add nothing to the text.
		assertEquals("Strada Castanilor, No.5, Bl. A3", text(all, 2));
		// a is not a favourite yet, so its star adds it and favourites read a,b,c.
		row(all, 2).findViewById(R.id.favIv).performClick();
		assertEquals(a + "," + b + "," + c, favourites());

		// favourites tab: c's star removes it 5 s later, b's star is undone
		ViewPager pager = (ViewPager) orders.findViewById(R.id.pager);
		turn(pager, 1);
		ListView favs = (ListView) orders.findViewById(R.id.favsLv);
		assertEquals(3, favs.getCount());
		// This is the adapter's cursor before any change; it must be closed once the star tap
		// below swaps it.
		Cursor shown = ((CursorAdapter) favs.getAdapter()).getCursor();
		row(favs, 0).findViewById(R.id.favIv).performClick();
		assertTrue(shown.isClosed());
		row(favs, 1).findViewById(R.id.favIv).performClick();
		// row builds a new view on each call, so this visible undo bar comes from the adapter's
		// state, not from the view tapped above.
		assertEquals(View.VISIBLE, row(favs, 1).findViewById(R.id.removeRl).getVisibility());
		row(favs, 1).findViewById(R.id.undoTv).performClick();
		// Moving the main looper's clock 5 s ahead lets the delayed removal of c run, while b
		// stays because of the undo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(a + "," + b, favourites());

		// a's star, then the page turns: the removal applies at once
		row(favs, 1).findViewById(R.id.favIv).performClick();
		turn(pager, 0);
		assertEquals("" + b, favourites());
		turn(pager, 1);
		assertEquals(1, favs.getCount());
		// b is the only favourite left, so the review that starts must carry b's address.
		favs.performItemClick(row(favs, 0), 0, 0);
		assertReorder(shadowOf(orders).getNextStartedActivity());
		assertTrue(orders.isFinishing());
	}

	/** The order history, from the pickup screen's drawer. */
	static OrdersActivity open(PickupActivity pickup) {
		((ListView) pickup.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		// The tap above hit position 1 of the drawer with no row view. Host.follow then yields the
		// history screen the pickup screen started.
		return Host.follow(pickup);
	}

	private static void turn(ViewPager pager, int page) {
		pager.setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int order(String street, String no, String block, String entrance, String notes, String lat, String lng) {
		// The row id comes back as a long and is narrowed to int. The time is now, so each later
		// insert is newer.
		return (int) SQLiteOrderDAO.getInstance(Host.app()).insertAddress(street, no, block, entrance, notes, lat, lng,
				System.currentTimeMillis(), Host.app());
	}

	static int favourite(int id) {
		SQLiteOrderDAO.getInstance(Host.app()).setAsFavorite(id, true);
		return id;
	}

	/** A value read from the order table. */
	static String sql(String query) {
		return DatabaseUtils.stringForQuery(SQLiteDAO.getInstance(Host.app()).getDatabase(), query, null);
	}

	static String favourites() {
		// The inner select sorts ids ascending, so the result reads for example 1,2,3 whatever the
		// screen order. With no favourites, group_concat gives NULL.
		return sql("select group_concat(_id) from (select _id from orderr where favorite = 1 order by _id)");
	}

	static View row(ListView list, int position) {
		// With no view given for reuse, CursorAdapter moves its cursor to the position, builds a
		// fresh row through newView and binds it.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.addressTv)).getText().toString();
	}

	/** The order review for Aleea Florilor 21, as a tap on that favourite opens it. */
	static void assertReorder(Intent i) {
		assertEquals(ReviewOrderDetailsActivity.class.getName(), i.getComponent().getClassName());
		// The doubles print as 44.4221 and 26.1088, matching the strings that order stored.
		assertEquals("[Aleea Florilor, 21, M12, 2, blue gate, 44.4221, 26.1088]", Arrays.asList(i.getStringExtra("street"),
				i.getStringExtra("street_no"), i.getStringExtra("block"), i.getStringExtra("entrance"), i.getStringExtra("notes"),
				i.getDoubleExtra("lat", 0), i.getDoubleExtra("lng", 0)).toString());
	}
}
