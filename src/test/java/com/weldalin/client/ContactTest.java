/*
 * Opens the contact screen and checks two things. Each of its two text views shows its phone
 * number from the string resources. Each call button starts an ACTION_CALL with a tel: URI of that
 * number.
 */
package com.weldalin.client;

import android.content.Intent;
import android.widget.TextView;

import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The contact screen: two numbers, a tap dials. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends HostedTest {
	@Test
	public void bothNumbersAreShownAndDialled() {
		ContactActivity contact = Host.launch(ContactActivity.class, null);
		String support = contact.getString(R.string.tech_support_phone);
		String trade = contact.getString(R.string.trade_rel_phone);
		assertEquals(support, ((TextView) contact.findViewById(R.id.contact1Tv)).getText().toString());
		assertEquals(trade, ((TextView) contact.findViewById(R.id.contact2Tv)).getText().toString());
		contact.findViewById(R.id.call1Ib).performClick();
		// getNextStartedActivity takes the intent off the queue, so the second click's intent is
		// the one read next. Dialling needs CALL_PHONE, which Host.start grants.
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + support, call.getData().toString());
		contact.findViewById(R.id.call2Ib).performClick();
		call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + trade, call.getData().toString());
	}
}
