/*
 * Checks the passenger profile screen and the Global rules on the passenger's details. Each test
 * starts from setUp, which builds the service with Robolectric and fills Global with a known
 * passenger. The screen reads its form from those statics and writes accepted changes back to them
 * and to the default preferences. Saving sends one client_update line and, once answered, finishes
 * with RESULT_OK. A refused update leaves the screen open showing the server's reason, and a blank
 * name or phone is caught with no dialog shown.
 */
package com.weldalin.client;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.utils.Lock;
import com.weldalin.profitaxi.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen, and the rules on the passenger's details. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends HostedTest {

	/**
	 * Global is static and outlives a test, so every field the screen reads is set again here.
	 */
	@Before
	public void setUp() throws Exception {
		Global.mService = Robolectric.setupService(ProfiTaxiService.class);
		Global.prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		Global.passenger_id = 1;
		Global.firstname = "Ana";
		Global.lastname = "Pop";
		Global.phone = "0722000111";
		Global.email = "ana@example.com";
	}

	@Test
	public void savedProfileIsSentAndStored() {
		UserProfileActivity profile = Host.launch(UserProfileActivity.class, null);
		// The form opens already filled from Global.
		assertEquals("Ana", text(profile, R.id.firstnameEt));
		fill(profile, "Ion", "Ene", "0733000222", "ion@example.com");
		profile.findViewById(R.id.registerButton).performClick();
		// The four fields go out joined by '#', in the order first name, last name, phone, email.
		assertEquals("client_update#Ion#Ene#0733000222#ion@example.com", Host.received("client_update"));
		// The screen finishes only after the update is answered, hence the wait.
		Host.waitFor(profile::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		// getName joins first and last name with one space.
		assertEquals("Ion Ene", Global.getName());
		assertEquals("0733000222", Global.prefs.getString(UserProfileActivity.PHONE, null));
		assertEquals("ion@example.com", Global.prefs.getString(UserProfileActivity.EMAIL, null));
		assertEquals("Ene", Global.prefs.getString(UserProfileActivity.LASTNAME, null));
	}

	@Test
	public void refusedUpdateShowsTheReason() throws Exception {
		UserProfileActivity profile = Host.launch(UserProfileActivity.class, null);
		fill(profile, "Ion", "Ene", "0733000222", "ion@example.com");
		// The service's outgoing request is held so that the refusal below reaches the app first.
		ShadowLooper held = RegisterTest.holdRequests();
		// An unstarted thread's id marks this moment: answer() only looks at threads made after
		// it, such as the one that waits for the reply.
		long since = new Thread().getId();
		profile.findViewById(R.id.registerButton).performClick();
		// Once that thread waits in Lock.lock, the line update_failed#phone_in_use is sent and the
		// held request is let go.
		RegisterTest.answer(held, since, Lock.class.getName() + ".lock", "update_failed#phone_in_use");
		// The text after '#' is shown exactly as it came, not mapped to a message.
		Host.waitFor(() -> text(profile, R.id.errorRegisterTaxiTv).equals("phone_in_use"));
		assertEquals("phone_in_use", text(profile, R.id.errorRegisterTaxiTv));
		// A refused update keeps the screen open and leaves Global.firstname as it was.
		assertFalse(profile.isFinishing());
		assertEquals("Ana", Global.firstname);
	}

	@Test
	public void missingNameOrPhoneIsShownWithoutSending() {
		UserProfileActivity profile = Host.launch(UserProfileActivity.class, null);
		// A name counts as given when either part holds more than blanks; " " with "" gives the
		// name error even though the phone is valid.
		fill(profile, " ", "", "0733000222", "");
		profile.findViewById(R.id.registerButton).performClick();
		assertEquals(profile.getString(R.string.error_name_missing), text(profile, R.id.errorRegisterTaxiTv));
		// With a last name present the name passes, and a phone of one blank gives the phone
		// error.
		fill(profile, "", "Ene", " ", "");
		profile.findViewById(R.id.registerButton).performClick();
		assertEquals(profile.getString(R.string.error_phone_missing), text(profile, R.id.errorRegisterTaxiTv));
		// After idling the looper there is still no dialog, and the screen stays open.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void userInfoCompletedAndName() {
		// Worked cases: first "  " with last "Ng" is complete and the name is "Ng", so a blank
		// part is left out; with last null the name is "" and the details are incomplete; first
		// "Ann" with last null gives "Ann ", keeping the joining space.
		Global.firstname = "  ";
		Global.lastname = "Ng";
		assertTrue(Global.isUserInfoCompleted());
		assertEquals("Ng", Global.getName());
		Global.lastname = null;
		assertFalse(Global.isUserInfoCompleted());
		assertEquals("", Global.getName());
		Global.firstname = "Ann";
		assertTrue(Global.isUserInfoCompleted());
		assertEquals("Ann ", Global.getName());
		// A phone made only of blanks, or a null email, makes the details incomplete even when the
		// name is fine.
		Global.phone = " ";
		assertFalse(Global.isUserInfoCompleted());
		Global.phone = "0722000111";
		Global.email = null;
		assertFalse(Global.isUserInfoCompleted());
	}

	private static void fill(Activity a, String first, String last, String phone, String email) {
		((EditText) a.findViewById(R.id.firstnameEt)).setText(first);
		((EditText) a.findViewById(R.id.lastnameEt)).setText(last);
		((EditText) a.findViewById(R.id.phoneEt)).setText(phone);
		((EditText) a.findViewById(R.id.emailEt)).setText(email);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
