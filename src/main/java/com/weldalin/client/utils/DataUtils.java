/*
 * Helpers for the client screens: a network check, date formatting through Android's DateUtils,
 * the address text of an order row, and dp to pixel conversion.
 */
package com.weldalin.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.weldalin.profitaxi.client.R;

public class DataUtils {

	public static boolean checkInternet(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, as in flight mode, this is null and the result is false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Date and time with the year, in the device's format.
	 */
	public static String formatTime(long millis, Context ctx) {
		return DateUtils.formatDateTime(ctx, millis,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * Same as formatTime, but the year is always left out.
	 */
	public static String formatTimeNoYear(long millis, Context ctx) {
		return DateUtils.formatDateTime(ctx, millis,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * The address text of an order row, e.g. "Main, No.5, Bl. A, Entrance 2, gate"; empty parts are
	 * skipped.
	 */
	public static String getAddress(String street, String streetNo, String block, String entrance, String notes, Context ctx) {
		// street must not be null. TextUtils.isEmpty treats null and "" alike, so either one skips
		// a part. The number label is joined without a space, while block and entrance get one,
		// giving for example "Oak, No.3, Bl. B2".
		StringBuilder sb = new StringBuilder(street);
		if (!TextUtils.isEmpty(streetNo)) {
			sb.append(", ").append(ctx.getString(R.string.no)).append(streetNo);
		}
		if (!TextUtils.isEmpty(block)) {
			sb.append(", ").append(ctx.getString(R.string.block)).append(" ").append(block);
		}
		if (!TextUtils.isEmpty(entrance)) {
			sb.append(", ").append(ctx.getString(R.string.entrance)).append(" ").append(entrance);
		}
		if (!TextUtils.isEmpty(notes)) {
			sb.append(", ").append(notes);
		}
		return sb.toString();
	}

	public static int convertDpToPixel(float dp, Context ctx) {
		// Truncates toward zero: 10 dp at density 1.5 gives 15 px, and 1 dp at density 0.75 gives
		// 0.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density);
	}
}
