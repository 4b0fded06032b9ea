/*
 * Covers registration on first start through the splash screens and the login screen, the answers
 * of UserProfileActivity.registerUser, GoogleAccount's name split and the Lock hand-off. The
 * number of device accounts picks the path: none opens the system add-account screen (request code
 * 4), one registers at once and starts the pickup screen (request code 5), and several open
 * LoginActivity (request code 2). Refusals are injected in a fixed order of steps. holdRequests()
 * pauses the service's transmit looper, then the action is started. answer() waits until a newly
 * made thread is blocked in the given method, sends the chosen server line, then unpauses, so that
 * line is read before any other answer to the held request.
 */
package com.weldalin.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.weldalin.client.google.PickupActivity;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.skobbler.SplashActivity1;
import com.weldalin.client.utils.GoogleAccount;
import com.weldalin.client.utils.Lock;
import com.weldalin.profitaxi.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register on first start, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends HostedTest {
	/**
	 * Written as class name, '.', method name, the same form waitingIn builds from each stack
	 * frame.
	 */
	private static final String REGISTER = UserProfileActivity.class.getName() + ".registerUser";

	@Test
	public void oneAccountIsRegisteredAndPickupOpens() {
		Host.addAccount("ana@example.com", "Ana Pop", "0722000111");
		SplashActivity splash = Host.launch(SplashActivity.class, null);
		// With one account, client_insert goes out at launch, with first and last name split from
		// the account's display name.
		assertEquals("client_insert#Ana#Pop#0722000111#ana@example.com", Host.received("client_insert"));
		assertEquals(PickupActivity.class.getName(), pickupStarted(splash));
		// The accepted answer's id, 1, is kept in the default preferences.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt(UserProfileActivity.PASSENGER_ID, 0));
	}

	@Test
	public void noAccountOpensAddAccountAndARefusalOfTheAddedOneEndsInTheExitDialog() throws Exception {
		SplashActivity splash = Host.launch(SplashActivity.class, null);
		IntentForResult add = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, add.intent.getAction());
		assertEquals(4, add.requestCode);
		// holdRequests reads Global.mService, so the service must be up first.
		Host.waitFor(() -> Global.mService != null);
		Host.addAccount("ana@example.com", "Ana Pop", "0722000111");
		ShadowLooper held = holdRequests();
		// Threads made after this point have larger ids than this one.
		long since = new Thread().getId();
		shadowOf(splash).receiveResult(add.intent, Activity.RESULT_OK, null);
		answer(held, since, REGISTER, "registration_failed#phone_in_use");
		assertEquals("client_insert#Ana#Pop#0722000111#ana@example.com", Host.received("client_insert"));
		// The reason phone_in_use is shown unchanged as the exit dialog's message.
		assertEquals("phone_in_use", exitDialogMessage());
		// Three seconds later on the looper clock the splash has still started nothing, so a
		// refusal stops the way to the pickup screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivityForResult());
	}

	@Test
	public void severalAccountsArePickedOnTheLoginScreen() {
		Host.addAccount("ana@example.com", "Ana Pop", "0722000111");
		Host.addAccount("ion@example.com", "Ion Ene", "0733000222");
		SplashActivity splash = Host.launch(SplashActivity.class, null);
		IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(2, next.requestCode);
		LoginActivity login = Host.launch(LoginActivity.class, next.intent);
		ListView accounts = (ListView) login.findViewById(R.id.lvAccounts);
		// Position 1 picks the second account, whose details then go out in client_insert.
		accounts.performItemClick(null, 1, 1);
		login.findViewById(R.id.signInButton).performClick();
		assertEquals("client_insert#Ion#Ene#0733000222#ion@example.com", Host.received("client_insert"));
		Host.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Handing the login result back to the splash lets it go on to the pickup screen.
		shadowOf(splash).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertEquals(PickupActivity.class.getName(), pickupStarted(splash));
	}

	@Test
	public void bannedAccountEndsInTheExitDialogOfTheLoginScreen() throws Exception {
		Host.addAccount("ana@example.com", "Ana Pop", "0722000111");
		Host.addAccount("ion@example.com", "Ion Ene", "0733000222");
		SplashActivity splash = Host.launch(SplashActivity.class, null);
		// No row is clicked here, so sign-in uses the list's default choice.
		LoginActivity login = Host.launch(LoginActivity.class, shadowOf(splash).getNextStartedActivityForResult().intent);
		ShadowLooper held = holdRequests();
		long since = new Thread().getId();
		login.findViewById(R.id.signInButton).performClick();
		answer(held, since, REGISTER, "registration_failed#account_banned");
		// account_banned is not shown raw but as the app's own banned message.
		assertEquals(login.getString(R.string.account_banned_msg), exitDialogMessage());
	}

	@Test
	public void registerUserAnswers() throws Exception {
		Global.mService = Robolectric.setupService(ProfiTaxiService.class);
		Global.prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		// With a null answer nothing is injected; null from registerUser means success, and the id
		// and details are stored in Global and the preferences.
		assertNull(register(null));
		assertEquals(1, Global.passenger_id);
		SharedPreferences prefs = Global.prefs;
		assertEquals(1, prefs.getInt(UserProfileActivity.PASSENGER_ID, 0));
		assertEquals("Ana", prefs.getString(UserProfileActivity.FIRSTNAME, null));
		assertEquals("0722000111", prefs.getString(UserProfileActivity.PHONE, null));
		assertEquals("ana@example.com", prefs.getString(UserProfileActivity.EMAIL, null));
		// Failures return a message instead: phone_in_use as sent, account_banned mapped to a
		// resource, and a non-numeric id after registration_accepted mapped to the number-format
		// message; none of them changes passenger_id from 1.
		assertEquals("phone_in_use", register("registration_failed#phone_in_use"));
		assertEquals(Host.app().getString(R.string.account_banned_msg), register("registration_failed#account_banned"));
		assertEquals(Host.app().getString(R.string.error_number_format_exception), register("registration_accepted#abc"));
		assertEquals(1, Global.passenger_id);
	}

	@Test
	public void accountNameIsSplitAtTheLastSpace() {
		// Worked split: a three-word display name splits at its last space into the first two
		// words and the last one; a one-word name is all first name with a null last name, and a
		// null phone stays null.
		Host.addAccount("anna@example.com", "Anna Maria Lee", "0722111222");
		Host.addAccount("ion@example.com", "Ion", null);
		GoogleAccount.AccountInfo anna = GoogleAccount.getAccountDetails(Host.app(), "anna@example.com");
		assertEquals("Anna Maria", anna.getFirstname());
		assertEquals("Lee", anna.getLastname());
		assertEquals("0722111222", anna.getPhone());
		GoogleAccount.AccountInfo ion = GoogleAccount.getAccountDetails(Host.app(), "ion@example.com");
		assertEquals("Ion", ion.getFirstname());
		assertNull(ion.getLastname());
		assertNull(ion.getPhone());
	}

	@Test
	public void lockHandsOffOneSignal() throws Exception {
		final Lock lock = new Lock("test");
		// An unlock with nobody waiting is kept: the lock() right after returns at once, and the
		// lock then counts as locked.
		lock.unlock();
		lock.lock();
		assertTrue(lock.isLocked());
		// With no signal left, a new lock() blocks: the waiter is still alive after 200 ms, and
		// one unlock frees it.
		Thread waiter = new Thread(lock::lock);
		waiter.start();
		waiter.join(200);
		assertTrue(waiter.isAlive());
		lock.unlock();
		waiter.join(2000);
		assertFalse(waiter.isAlive());
		// one signal lets one of two waiters go
		Thread first = new Thread(lock::lock), second = new Thread(lock::lock);
		first.start();
		second.start();
		long end = System.currentTimeMillis() + 5000;
		while ((first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING) && System.currentTimeMillis() < end) Thread.sleep(5);
		lock.unlock();
		first.join(200);
		second.join(200);
		// Exactly one of the two has gone on after a single unlock.
		assertTrue(first.isAlive() ^ second.isAlive());
		// Frees the remaining waiter so no thread is left blocked.
		lock.unlock();
	}

	@Test
	public void loginScreenWithoutAccountsOffersNoSignIn() {
		LoginActivity login = Host.launch(LoginActivity.class, null);
		// With no account to choose from, sign-in is disabled.
		assertFalse(login.findViewById(R.id.signInButton).isEnabled());
	}

	@Test
	public void addAccountReturnsBeforeTheServiceConnects() throws Exception {
		// The same case is run against each of the three splash classes.
		registersAfterAddAccountBeforeTheServiceConnects(SplashActivity.class);
	}

	@Test
	public void addAccountReturnsBeforeTheServiceConnectsToTheSkobblerSplash() throws Exception {
		registersAfterAddAccountBeforeTheServiceConnects(com.weldalin.client.skobbler.SplashActivity.class);
	}

	@Test
	public void addAccountReturnsBeforeTheServiceConnectsToTheSkobblerSplash1() throws Exception {
		registersAfterAddAccountBeforeTheServiceConnects(SplashActivity1.class);
	}

	@Test
	public void accountsPermissionWithoutAccountsOpensAddAccount() {
		// The accounts permission is denied at launch and granted afterwards; the result callback
		// with code 123 then leads to the add-account screen, since no account exists.
		shadowOf(Host.app()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		SplashActivity1 splash = Host.launch(SplashActivity1.class, null);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		splash.onRequestPermissionsResult(123, new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		IntentForResult add = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, add.intent.getAction());
		assertEquals(4, add.requestCode);
	}

	/**
	 * Returns from the add-account screen before the service has connected: the screen goes on and the added
	 * account is registered. A main thread that waited there for the service would wait for ever, so it is let go after 3 s.
	 */
	private static void registersAfterAddAccountBeforeTheServiceConnects(Class<? extends Activity> cls) throws Exception {
		// The splash is only created; the add-account request it made during create is read from
		// its shadow.
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(cls).create();
		IntentForResult add = shadowOf(splash.get()).getNextStartedActivityForResult();
		Host.addAccount("ana@example.com", "Ana Pop", "0722000111");
		// If the main thread blocks on Global.qStartService, this thread frees it after 3 s.
		Thread letGo = new Thread(() -> {
			try {
				Thread.sleep(3000);
				Global.qStartService.unlock();
			} catch (InterruptedException e) {
				// the main thread went on
			}
		});
		letGo.start();
		shadowOf(splash.get()).receiveResult(add.intent, Activity.RESULT_OK, null);
		// letGo still sleeping shows that receiveResult returned within 3 s without its help.
		assertTrue(letGo.isAlive());
		// Interrupting ends the sleep before the unlock; the catch below swallows the
		// interruption.
		letGo.interrupt();
		// Running the rest of the lifecycle must send client_insert for the added account.
		splash.start().resume().visible();
		assertEquals("client_insert#Ana#Pop#0722000111#ana@example.com", Host.received("client_insert"));
	}

	/** Registers on a worker thread, as the app does; a given answer goes ahead of the stand-in's own. */
	private static String register(String answer) throws Exception {
		final String[] result = new String[1];
		// registerUser blocks until it is answered, so it runs on its own thread while this one
		// feeds the answer.
		Thread t = new Thread(() -> result[0] = UserProfileActivity.registerUser(Host.app(), "Ana", "Pop", "0722000111", "ana@example.com"));
		// Requests are held only when a chosen answer must come first.
		ShadowLooper held = answer == null ? null : holdRequests();
		t.start();
		// Using t.getId() - 1 as the lower bound makes t itself, and any later thread, count.
		if (answer != null) answer(held, t.getId() - 1, REGISTER, answer);
		// Waits at most 5 s for registerUser to return.
		t.join(5000);
		// the stand-in's own answer comes later: let it pass before the next call
		if (answer != null) Host.waitFor(() -> Global.mService.getResponseReg() != null);
		return result[0];
	}

	/** Holds the service's outgoing requests, so that a line sent with answer() comes ahead of the stand-in's own answer. */
	static ShadowLooper holdRequests() {
		// The transmit HandlerThread is a private field of the service, read by reflection; the
		// shadow of its looper can hold messages back.
		ShadowLooper tx = shadowOf(((HandlerThread) ReflectionHelpers.getField(Global.mService, "txHandlerThread")).getLooper());
		// While paused, messages posted to that looper wait until unPause().
		tx.pause();
		return tx;
	}

	/** Once a thread newer than the given id waits in the given method, sends the line to the app and lets the held request go. */
	static void answer(ShadowLooper held, long since, String method, String line) throws InterruptedException {
		// The order matters: the line must be sent while the thread waits, and before the held
		// request goes out and draws its own answer.
		awaitWaiting(since, method);
		Host.dispatch.send(line);
		held.unPause();
	}

	/** Waits until a thread newer than the given id waits in the given method. */
	static void awaitWaiting(long since, String method) throws InterruptedException {
		// Polls every 5 ms for at most 10 s; after a time-out answer() sends the line anyway.
		long end = System.currentTimeMillis() + 10000;
		while (!waitingIn(since, method) && System.currentTimeMillis() < end) Thread.sleep(5);
	}

	private static boolean waitingIn(long since, String method) {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Skips threads made up to since and any not in plain WAITING, so a thread in a timed
			// wait does not match.
			if (t.getKey().getId() <= since || t.getKey().getState() != Thread.State.WAITING) continue;
			// Any frame counts, not only the top one, so a thread parked in calls made from the
			// method still matches.
			for (StackTraceElement f : t.getValue()) if (method.equals(f.getClassName() + "." + f.getMethodName())) return true;
		}
		return false;
	}

	private static String exitDialogMessage() {
		// A ProgressDialog is also an AlertDialog, so the wait passes over one and stops at the
		// first other alert dialog.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	/** The screen that the splash started with request code 5 (the pickup screen's). */
	private static String pickupStarted(final Activity splash) {
		final IntentForResult[] next = new IntentForResult[1];
		Host.waitFor(() -> {
			// Each poll moves the main looper's clock on by 200 ms, so delayed starts get their
			// chance to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return (next[0] = shadowOf(splash).getNextStartedActivityForResult()) != null;
		});
		// Request code 5 is the one the splash uses for the pickup screen.
		assertEquals(5, next[0].requestCode);
		return next[0].intent.getComponent().getClassName();
	}
}
