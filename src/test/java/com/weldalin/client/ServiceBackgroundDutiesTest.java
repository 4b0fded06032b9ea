/*
 * Runs the service's timed duties by hand and checks how it handles server lines. task() takes the
 * TimerTask out of one of the service's timers and cancels the timer, so a duty runs only when the
 * test calls it. run() then idles the main looper, and appImportance sets how important the app's
 * process looks to the shadow ActivityManager. The keep-alive task sends keep_alive, and 30
 * background checks in a row finish the splash. The account check finishes it once its
 * missing-time total passes 300 s. Incoming lines must become the right local broadcasts, a
 * released taxi-request lock and a chat ack.
 */
package com.weldalin.client;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.weldalin.client.asynctask.SendChatMsgTask;
import com.weldalin.client.beans.ChatMessage;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.client.utils.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's keep-alive, its shutdown checks and its dispatch of server messages. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBackgroundDutiesTest extends HostedTest {
	private static SplashActivity registered() {
		// One account lets the splash register; passenger_id turning positive shows that
		// registration finished.
		Host.addAccount("passenger@example.com", "Ana Pop", "0722000111");
		SplashActivity splash = Host.launch(SplashActivity.class, null);
		assertTrue(Host.waitFor(() -> Global.passenger_id > 0));
		return splash;
	}

	/** The service's own task of the named timer; the timer is cancelled so the test alone runs it. */
	private static TimerTask task(String timerField) {
		Timer timer = ReflectionHelpers.getField(Global.mService, timerField);
		// java.util.Timer keeps its tasks in a heap array inside its queue, starting at index 1,
		// so with one task scheduled that task sits at queue[1].
		TimerTask[] queue = ReflectionHelpers.getField(ReflectionHelpers.getField(timer, "queue"), "queue");
		TimerTask task = queue[1];
		// Cancelling stops the timer thread from running the task by itself; task.run() can still
		// be called directly.
		timer.cancel();
		return task;
	}

	private static void run(TimerTask task, int times) {
		for (int i = 0; i < times; i++) task.run();
		// Idling runs what the task posted to the main thread, such as finishing the splash.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void appImportance(int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				Host.app().getPackageName(), Process.myPid(), null);
		process.importance = importance;
		shadowOf(Host.app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void keepAliveAndShutdownAfterFiveMinutesInBackground() {
		SplashActivity splash = registered();
		task("keepAliveTimer").run();
		assertNotNull(Host.received("keep_alive"));

		TimerTask foregroundCheck = task("checkAppForegroundTimer");
		appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		// Twenty-nine background checks, one foreground check, then twenty-nine more: the count
		// restarts after the foreground check, so the splash is still open, and the thirtieth in a
		// row finishes it.
		run(foregroundCheck, 29);
		appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		run(foregroundCheck, 1);
		appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		run(foregroundCheck, 29);
		assertFalse(splash.isFinishing());
		run(foregroundCheck, 1);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void shutdownAfterFiveMinutesWithoutAccount() {
		SplashActivity splash = Host.launch(SplashActivity.class, null);
		assertTrue(Host.waitFor(() -> Global.mService != null));
		TimerTask accountCheck = task("checkGoogleAccountAddedTimer");
		// the timer may have run already (every second) before it was cancelled
		int missing = ReflectionHelpers.getField(Global.mService, "periodClientConnectedAccountMissing");
		run(accountCheck, 300 - missing / 1000);
		assertFalse(splash.isFinishing());
		run(accountCheck, 1);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void serverMessagesReachTheirReceivers() {
		registered();
		final List<Intent> got = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		};
		// This order is also the order in which the broadcasts must arrive.
		String[] actions = { "updatedriverpos", "fillprogressbar", "timeouttaxiaccept", "cancelbydriver", "shaketext" };
		for (String action : actions) {
			LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, new IntentFilter("com.weldalin.client." + action));
		}
		// The taxi-request lock is kept so the test can check below that a cancel released it.
		Lock taxiRequest = Global.qTaxiRequest;

		// a message waiting for its ack; the car number makes the stand-in's own ack name id 0
		ChatMessage msg = new ChatMessage("hi", 0);
		msg.setCarNumber("101#0");
		final Boolean[] acked = new Boolean[1];
		SendChatMsgTask chatTask = new SendChatMsgTask();
		chatTask.registerListener(new SendChatMsgTask.SendChatMsgListener() {
			public void onAckReceived() {
				acked[0] = true;
			}

			public void onAckNotReceived() {
				acked[0] = false;
			}
		});
		// Run on the thread pool, since the task waits for its ack.
		chatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
		// The chat line carries the two fields of "101#0", then the message id and the text.
		assertNotNull(Host.received("chatmsg#101#0#" + msg.getMsgId() + "#hi"));

		// The lines are two acks with the wrong id, one well-formed position update and four
		// malformed ones, three request cancels and one event.
		for (String line : new String[] { "chatmsg_ack#101#" + (msg.getMsgId() + 1), "chatmsg_ack#" + msg.getMsgId(),
				"position_update#201#44.43,26.11", "position_update#201#44.43", "position_update#201#north,east",
				"position_update#201", "position_update#201#pickup", "request_cancel#no_car_available",
				"request_cancel#timeout_accept", "request_cancel", "event#buzz" }) {
			Host.dispatch.send(line);
		}
		// Exactly five broadcasts come, one per registered action and in their order; the first
		// carries the well-formed position 44.43, 26.11 as lat and lon.
		assertTrue(Host.waitFor(() -> got.size() == 5));
		List<String> received = new ArrayList<String>();
		for (Intent i : got) received.add(i.getAction().substring("com.weldalin.client.".length()));
		assertEquals(Arrays.asList(actions), received);
		assertEquals(44.43, got.get(0).getDoubleExtra("lat", 0), 0);
		assertEquals(26.11, got.get(0).getDoubleExtra("lon", 0), 0);
		// The no_car_available cancel releases the lock and is kept as the taxi-request response;
		// the later cancels do not replace it.
		assertFalse(taxiRequest.isLocked());
		assertEquals("request_cancel#no_car_available", Global.mService.getResponseTaxiRequest());
		// Neither wrong-id ack reached the listener.
		assertNull(acked[0]);

		// A matching ack carries both the car number and the message id, and it calls
		// onAckReceived.
		Host.dispatch.send("chatmsg_ack#101#" + msg.getMsgId());
		assertTrue(Host.waitFor(() -> acked[0] != null));
		assertTrue(acked[0]);
	}
}
