/*
 * Plays the device's part for the Robolectric tests. It starts local dispatch and address servers,
 * grants permissions, holds device accounts and a contacts provider, launches activities the app
 * starts, and drives the main looper. start resets the app's static state before the servers come
 * up. stop closes the servers, destroys the running service and quits looper threads, so runs do
 * not see each other's state. PromptService, StartIfNeeded and Contacts replace the platform parts
 * the app talks to.
 */
package com.weldalin.client;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.weldalin.client.asynctask.SendChatMsgTask;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.sqlite.SQLiteDAO;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.Lock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.DispatchServer;
import standin.GeocodeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part, as Android does on a device, and no more: the dispatch and address
 * stand-ins on 127.0.0.1, device accounts and contacts, permissions, launching the activities the
 * app starts, and running the main looper.
 */
public class Host {
	public static DispatchServer dispatch;
	public static GeocodeServer geocoder;
	/**
	 * One row per added account: id (its 1-based position), email, name and phone. Contacts
	 * answers queries from these rows.
	 */
	private static final List<String[]> contacts = new ArrayList<String[]>();

	/** Starts the stand-ins, grants the permissions and clears what an earlier run left. */
	public static void start() throws IOException {
		System.setProperty("robolectric.bindRealServices", "true");
		// Reset comes first, so the servers and the service of this run never meet state from an
		// earlier one.
		resetApp();
		dispatch = new DispatchServer(8600, new File("stubs/data/fleet.csv"));
		dispatch.start();
		geocoder = new GeocodeServer(8601, new File("stubs/data/addresses.csv"));
		geocoder.start();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
		// Registered under the contacts authority, so the app's contact queries reach Contacts
		// below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// the first date format in a JVM loads the locale data, which can take a second
		DataUtils.formatTime(0, app());
	}

	public static void stop() {
		// The flag is set before the servers close, so the service already counts as stopping when
		// its connections drop. onDestroy is called only when the service was running and not
		// already stopping.
		boolean running = Global.mService != null && !Global.mService.isBeingStopped;
		if (running) Global.mService.isBeingStopped = true;
		dispatch.stop();
		geocoder.stop();
		if (running) Global.mService.onDestroy();
		// the end of the app's process: its looper threads end too
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HandlerThread) ((HandlerThread) thread).quit();
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A device account with its contact row (name and phone), as the contacts provider holds it. */
	public static void addAccount(String email, String name, String phone) {
		shadowOf(AccountManager.get(app())).addAccount(new Account(email, "com.google"));
		// The id is the list size plus one, so the first account gets "1"; Contacts matches phone
		// rows by this id.
		contacts.add(new String[] { String.valueOf(contacts.size() + 1), email, name, phone });
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Launches the next activity that the given one started, or returns null when there is none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// An implicit intent without a component cannot be launched here, so it counts as none.
		if (intent == null || intent.getComponent() == null) return null;
		try {
			return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			// A started class that cannot be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper, its clock following real time, until the condition holds (10 s at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		// Each round advances the looper clock 20 ms and then sleeps 20 ms of real time, so
		// background threads get to run. The condition is checked after each advance, and an
		// interrupt ends the wait with false.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Waits until the dispatch stand-in has received a line starting with the prefix, and returns it. */
	public static String received(final String prefix) {
		final String[] line = new String[1];
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (String l : dispatch.received()) {
					// Keeps the last matching line in received(), and returns null after the 10 s
					// wait if none came.
					if (l.startsWith(prefix)) line[0] = l;
				}
				return line[0] != null;
			}
		});
		return line[0];
	}

	private static void resetApp() {
		contacts.clear();
		Global.prefs = null;
		Global.ctxSplashActivity = null;
		Global.mService = null;
		Global.passenger_id = 0;
		Global.firstname = Global.lastname = Global.phone = Global.email = null;
		Global.pickupStreet = null;
		Global.pickupLocation = null;
		Global.newOrder = null;
		Global.startupMessageChecked = false;
		Global.qReg = new Lock(Global.ACTION_REG);
		Global.qLogin = new Lock(Global.ACTION_LOGIN);
		Global.qUpdate = new Lock(Global.ACTION_UPDATE);
		Global.qTaxiRequest = new Lock(Global.ACTION_TAXI_REQUEST);
		Global.qStartService = new Lock(Global.ACTION_START_SERVICE);
		SplashActivity.myLocation = null;
		SplashActivity.currentLocation = null;
		SplashActivity.locReceiverFromProviders = null;
		// Pending chat sends are aborted before the task list is emptied.
		SendChatMsgTask.abortAllMsg();
		SendChatMsgTask.tasks.clear();
		// Clearing the singleton makes the next getInstance build a new manager without the
		// receivers registered in an earlier run.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ProfiTaxiService.out = null;
		SQLiteDAO dao = ReflectionHelpers.getStaticField(SQLiteDAO.class, "dao");
		// The open database is closed before the DAO singletons are dropped, so the next run opens
		// its own.
		if (dao != null && dao.isOpen()) dao.getDatabase().close();
		ReflectionHelpers.setStaticField(SQLiteDAO.class, "dao", null);
		ReflectionHelpers.setStaticField(SQLiteOrderDAO.class, "dao", null);
	}

	/** The service of a dispatch server that answers at once: a request returns once its answer has been handled. */
	public static class PromptService extends ProfiTaxiService {
		/**
		 * Counts handled incoming messages; sendRequest compares the count before and after.
		 */
		private final AtomicInteger received = new AtomicInteger();

		@Override
		public void receiveMessage(String msg) {
			super.receiveMessage(msg);
			received.incrementAndGet();
		}

		@Override
		public void sendRequest(String request) {
			int before = received.get();
			super.sendRequest(request);
			long end = System.currentTimeMillis() + 5000;
			while (received.get() == before && System.currentTimeMillis() < end) Thread.yield();
			shadowOf(((HandlerThread) ReflectionHelpers.getField(this, "rxHandlerThread")).getLooper()).idle();
		}
	}

	/** Android starts the activity of startActivityIfNeeded; Robolectric drops it, so it goes as startActivityForResult. */
	@Implements(Activity.class)
	public static class StartIfNeeded extends ShadowActivity {
		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
			// Always returns true, as if the activity had been started.
			realActivity.startActivityForResult(intent, requestCode);
			return true;
		}
	}

	/** The device's contacts provider: e-mail rows and phone rows of the added accounts. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The email URI gets rows of contact_id, email and display name for each account whose
			// email is among the selection args. Any other URI is treated as a phone query and
			// gets the phone of the contact whose id is args[0], skipping a null phone.
			boolean emails = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
			MatrixCursor cursor = new MatrixCursor(emails
					? new String[] { "contact_id", "data1", "display_name" } : new String[] { "data1" });
			for (String[] c : contacts) {
				if (emails && Arrays.asList(args).contains(c[1])) cursor.addRow(new Object[] { c[0], c[1], c[2] });
				else if (!emails && c[0].equals(args[0]) && c[3] != null) cursor.addRow(new Object[] { c[3] });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Only query returns data; the other provider calls do nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
