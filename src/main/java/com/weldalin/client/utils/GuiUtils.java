/*
 * Shows the app's dialogs: a plain OK dialog, a custom alert activity, and exit dialogs whose OK
 * ends the app. Both exit dialogs go through showExit, which posts to the main looper so any
 * thread may call them. On OK it sends the shutdown broadcast and stops ProfiTaxiService.
 * isAppInForeground checks the running processes.
 */
package com.weldalin.client.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.weldalin.client.Global;
import com.weldalin.client.service.ProfiTaxiService;

import java.util.List;

public class GuiUtils {

	public static void showAlertDialog(String message, String title, Activity activity) {
		// OK has no listener, so it only closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showCustomAlertDialog(Activity activity, String message) {
		// The text travels under the ALERT_TEXT key of the intent that starts CustomAlertDialog.
		Intent intent = new Intent(activity, CustomAlertDialog.class);
		intent.putExtra(CustomAlertDialog.ALERT_TEXT, message);
		activity.startActivity(intent);
	}

	/**
	 * Shows the message from any thread; OK ends the app. The dialog goes on the given activity, or
	 * on the splash when called with another context (the service, its threads).
	 */
	public static void showExitDialog(Context ctx, String message) {
		showExit(ctx instanceof Activity ? (Activity) ctx : Global.ctxSplashActivity, message, null, 0);
	}

	public static void showTerminatorDialog(String message, String title, int iconId) {
		showExit(Global.ctxSplashActivity, message, title, iconId);
	}

	private static void showExit(final Activity activity, final String message, final String title, final int iconId) {
		// With no activity, for example before Global.ctxSplashActivity is set, nothing is shown
		// and the app keeps running.
		if (activity == null) return;
		// Posting to the main looper lets the service's threads call this; the dialog is built
		// there, not on the caller's thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Not cancelable, so back or a tap outside cannot skip the shutdown that OK
				// starts.
				new AlertDialog.Builder(activity)
						.setIcon(iconId)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// ends the app: every screen finishes on the shutdown broadcast
								LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
								// The broadcast only reaches the screens, so the service is
								// stopped on its own.
								activity.stopService(new Intent(activity, ProfiTaxiService.class));
							}
						})
						.show();
			}
		});
	}

	public static boolean isAppInForeground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list counts as not in the foreground.
		if (processes == null) return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named after the package counts, and only at IMPORTANCE_FOREGROUND;
			// any lower importance gives false.
			if (process.processName.equals(ctx.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
