/*
 * Sends a taxi request through Global.mService and blocks its background thread until the static
 * onReceiveResult hands over the server's reply, then parses that reply into a status code that
 * onPostExecute routes to the registered listener. The constructor stores itself in the static
 * instance field, so a reply goes to the most recently constructed task, and the field is cleared
 * once the reply is delivered. The waiting thread and the notifier meet on the task's lock object.
 * A listener must be registered before the task finishes, because onPostExecute calls it without a
 * null check.
 */
package com.weldalin.client.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.weldalin.client.Global;
import com.weldalin.client.utils.Log;

public class TaxiRequestTask extends AsyncTask<Void, Void, Integer> {

	public static final int		TAXIREQ_OK					= 0;
	public static final int		TAXIREQ_FAILED				= 1;
	public static final int		TAXIREQ_ERROR_PROCESSING	= 2;

	/**
	 * Most recently constructed task and the only one that can receive a reply; a second task
	 * built before the first gets its reply takes over as the recipient.
	 */
	private static TaxiRequestTask	instance;

	private Object					lock						= new Object();

	private Context					ctx;

	/**
	 * Stays null until onReceiveResult sets it, which is the condition the wait loop tests.
	 */
	private String					result;
	private String					pickupPoint;
	private String					pickupLocation;
	private String					notes;
	private String					carNumber;
	private String					errorMsg;
	private int						requestId;

	private TaxiReqListener			listener;

	public TaxiRequestTask(Context ctx, String pickupPoint, String pickupLocation, String notes, String carNumber) {
		this.ctx = ctx;
		this.pickupPoint = pickupPoint;
		this.pickupLocation = pickupLocation;
		this.notes = notes;
		this.carNumber = carNumber;

		instance = this;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("doInBackground");

		// Example: point "A", location "B", notes "n" and an empty car number give
		// "taxi_request#A#0,0#B#unspecified#n"; a non-empty car number adds "#" and the number.
		// carNumber must not be null, since length() is called on it.
		Global.mService.sendRequest("taxi_request#" + pickupPoint + "#0,0#" + pickupLocation + "#unspecified#" + notes + (carNumber.length() > 0 ? "#" + carNumber : ""));

		//wait for onReceiveResult, which may already have delivered the reply
		synchronized (lock) {
			try {
				// Testing result before waiting means a reply delivered before this point skips
				// the wait entirely, and the loop also absorbs spurious wakeups.
				while (result == null)
					lock.wait();
			} catch (InterruptedException e) {
				Log.e("InterruptedException on wait", e);
			}
		}

		Log.d("result : " + result);

		// An interrupt before any reply ends as ERROR_PROCESSING.
		if (result == null) {
			Log.d("return TAXIREQ_ERROR_PROCESSING");
			return TAXIREQ_ERROR_PROCESSING;
		}

		// The limit of -1 keeps trailing empty fields, so "request_id#" gives two elements with an
		// empty second one, which then fails to parse.
		String[] resultsAr = result.split("#", -1);

		if (resultsAr.length == 0) {
			Log.d("return TAXIREQ_ERROR_PROCESSING");
			return TAXIREQ_ERROR_PROCESSING;
		}

		// Example: "request_id#42" splits into two fields, requestId becomes 42 and TAXIREQ_OK is
		// returned; "request_id#4#2" has three fields and gives TAXIREQ_ERROR_PROCESSING.
		if (result.startsWith("request_id")) {
			if (resultsAr.length == 2) {
				try {
					requestId = Integer.valueOf(resultsAr[1]);
					Log.i("request id : " + requestId);
				} catch (Exception e) {
					Log.e("Couldn't parse request_id message", e);
					return TAXIREQ_ERROR_PROCESSING;
				}
				return TAXIREQ_OK;
			} else {
				return TAXIREQ_ERROR_PROCESSING;
			}
		}
		return TAXIREQ_ERROR_PROCESSING;

	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d("onPostExecute");
		// Each known status code calls exactly one listener method; any other value calls none.
		switch (result.intValue()) {
		case TAXIREQ_OK:
			listener.onReceiveOk(requestId);
			break;
		case TAXIREQ_FAILED:
			listener.onReceiveFail(errorMsg);
			break;
		case TAXIREQ_ERROR_PROCESSING:
			listener.onErrorOccur();
			break;
		default:
			break;
		}

	}

	/**
	 * Registers a listener of taxi request creation results.
	 * @param listener
	 */
	public void registerListener(TaxiReqListener listener) {
		this.listener = listener;
	}

	public static void onReceiveResult(String result) {

		//the result is matched with the last TaxiRequestTask instance,
		//so only one request can wait for a response at a time
		if (instance == null) {
			return;
		}

		// The reply is stored before the notify so the woken thread finds result non-null and
		// leaves its loop.
		instance.result = result;

		synchronized (instance.lock) {
			instance.lock.notify();
		}

		// From here on, replies are dropped at the null check until a new task is constructed.
		instance = null;
	}

	public abstract static class TaxiReqListener {
		public abstract void onReceiveOk(int orderId);

		public abstract void onReceiveFail(String errorMsg);

		public abstract void onErrorOccur();
	}

}
