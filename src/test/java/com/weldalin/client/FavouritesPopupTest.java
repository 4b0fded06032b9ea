/*
 * Checks the favourites popup on the pickup screen. It lists only orders marked as favourites. A
 * star tap removes one after a delay unless it is undone. A row tap orders a taxi to that address
 * and closes the popup. The orders are made with OrderHistoryTest's helpers.
 */
package com.weldalin.client;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.weldalin.client.google.PickupActivity;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.weldalin.client.OrderHistoryTest.assertReorder;
import static com.weldalin.client.OrderHistoryTest.favourite;
import static com.weldalin.client.OrderHistoryTest.favourites;
import static com.weldalin.client.OrderHistoryTest.order;
import static com.weldalin.client.OrderHistoryTest.row;
import static com.weldalin.client.OrderHistoryTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesPopupTest extends HostedTest {
	@Test
	public void popupListsFavouritesRemovesWithUndoAndReorders() {
		// kept is the id of the first favourite; the second favourite and a plain order are added
		// after it.
		int kept = favourite(order("Aleea Florilor", "21", "M12", "2", "blue gate", "44.4221", "26.1088"));
		favourite(order("Strada Morii", "48", null, null, null, "44.4342", "26.1124"));
		order("Calea Veche", "76", null, null, null, "44.438", "26.097");
		PickupActivity pickup = PickupTest.open();
		pickup.onImgBtnClick(pickup.findViewById(R.id.myfavsIb));
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.favsLv);
		assertEquals(2, list.getCount());
		// The later favourite comes first and the plain order is absent; the texts follow
		// DataUtils.getAddress.
		assertEquals("Strada Morii, No.48", text(list, 0));
		assertEquals("Aleea Florilor, No.21, Bl. M12, Entrance 2, blue gate", text(list, 1));

		// both stars tapped, the second one undone: 5 s later only the first is gone
		row(list, 0).findViewById(R.id.favIv).performClick();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.removeRl).getVisibility());
		row(list, 1).findViewById(R.id.favIv).performClick();
		row(list, 1).findViewById(R.id.undoTv).performClick();
		// Advances the main looper's clock by 5 s at once, running the pending removal without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Row 0 was removed and row 1, the first favourite, was undone, so only kept is still
		// marked.
		assertEquals("" + kept, favourites());
		assertEquals(1, list.getCount());

		// a tap orders a taxi to that address
		list.performItemClick(row(list, 0), 0, 0);
		assertReorder(shadowOf(pickup).getNextStartedActivity());
		assertFalse(popup.isShowing());
	}
}
