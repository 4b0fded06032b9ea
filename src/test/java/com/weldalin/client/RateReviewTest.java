/*
 * Checks the rating screen of a finished order. The first test stores one order and marks it
 * finalized with car number 101 and request id 77. It then reaches the screen as a user would,
 * through the pickup screen and the order history's all tab. A dislike with a review is posted,
 * written to the order's row and, on reopening, shown read-only. The second test launches the
 * screen straight from an intent to test the checks made before anything is posted.
 */
package com.weldalin.client;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.sqlite.SQLiteOrderDAO.EStatus;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RateReviewTest extends HostedTest {
	@Test
	public void ratingIsPostedStoredAndThenReadOnly() {
		// OrderHistoryTest.order stores one order and returns its row id, which the updates and
		// the SQL check below use.
		final int id = OrderHistoryTest.order("Strada Castanilor", "5", "A3", null, null, "44.4315", "26.1001");
		SQLiteOrderDAO.getInstance(Host.app()).updateStatus(EStatus.STATUS_FINALIZED.code, "101", id);
		// The request id is what post_review sends to identify the order.
		SQLiteOrderDAO.getInstance(Host.app()).setRequestId("77", id);
		PickupActivity pickup = PickupTest.open();
		RateReviewActivity rate = open(pickup);
		// The pickup line is built from the street, ", No." plus the number, and ", Bl. " plus the
		// block.
		assertEquals("Strada Castanilor, No.5, Bl. A3", text(rate, R.id.pickupTv));
		assertEquals("101", text(rate, R.id.taxiNoTv));
		assertEquals("Completed", text(rate, R.id.statusTv));

		rate.findViewById(R.id.dislikeIb).performClick();
		((TextView) rate.findViewById(R.id.reviewEt)).setText(" Polite 'driver'#\nthanks ");
		rate.findViewById(R.id.okBtn).performClick();
		// The review is cleaned before sending: blanks at both ends go, quotes and '#' are removed
		// and the line break becomes a space, so " Polite 'driver'#\nthanks " is sent as "Polite
		// driver thanks"; a dislike is sent as -1.
		assertEquals("post_review#77#-1#Polite driver thanks", Host.received("post_review"));
		// The row must hold rating -1, the cleaned review and rated = 1; this is polled since the
		// write lands after the post.
		assertTrue(Host.waitFor(() -> "-1 Polite driver thanks 1".equals(OrderHistoryTest.sql("select rating || ' ' || review || ' ' || rated from orderr where _id = " + id))));

		// rated: read-only
		rate = open(pickup);
		assertTrue(rate.findViewById(R.id.dislikeIb).isSelected());
		assertFalse(rate.findViewById(R.id.likeIb).isEnabled());
		assertFalse(rate.findViewById(R.id.dislikeIb).isEnabled());
		assertFalse(rate.findViewById(R.id.reviewEt).isEnabled());
		assertEquals("Polite driver thanks", text(rate, R.id.reviewEt));
		assertEquals(View.GONE, rate.findViewById(R.id.bottomButtonsLl).getVisibility());
	}

	@Test
	public void checksCarNumberAndRatingAndLikeOrDislike() {
		Intent order = new Intent(Host.app(), RateReviewActivity.class).putExtra("car_number", "12345")
				.putExtra("request_id", "77");
		// Car number 12345 fails the car-number check, and OK reports that as a toast even though
		// a rating is chosen.
		RateReviewActivity rate = Host.launch(RateReviewActivity.class, order);
		rate.findViewById(R.id.likeIb).performClick();
		rate.findViewById(R.id.okBtn).performClick();
		assertEquals(rate.getString(R.string.error_car_number_constrainght), ShadowToast.getTextOfLatestToast());

		// putExtra replaces car_number on the same intent, so request_id 77 is kept.
		rate = Host.launch(RateReviewActivity.class, order.putExtra("car_number", "101"));
		View like = rate.findViewById(R.id.likeIb), dislike = rate.findViewById(R.id.dislikeIb);
		// With no rating picked, OK gives the rating error.
		rate.findViewById(R.id.okBtn).performClick();
		assertEquals(rate.getString(R.string.error_rating), ShadowToast.getTextOfLatestToast());
		// Like and dislike exclude each other, and a click on the selected one clears it: like,
		// dislike, like, like ends with neither selected.
		like.performClick();
		dislike.performClick();
		assertTrue(dislike.isSelected() && !like.isSelected());
		like.performClick();
		assertTrue(like.isSelected() && !dislike.isSelected());
		like.performClick();
		assertFalse(like.isSelected() || dislike.isSelected());
	}

	/** The rating screen of the first order, through the history's all tab. */
	private static RateReviewActivity open(PickupActivity pickup) {
		OrdersActivity orders = OrderHistoryTest.open(pickup);
		ListView all = (ListView) orders.findViewById(R.id.allLv);
		// Row 0 of the all tab is clicked, and Host.follow returns the activity that click
		// started.
		all.performItemClick(OrderHistoryTest.row(all, 0), 0, 0);
		return Host.follow(orders);
	}

	private static String text(RateReviewActivity rate, int id) {
		return ((TextView) rate.findViewById(id)).getText().toString();
	}
}
