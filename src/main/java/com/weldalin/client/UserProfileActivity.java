/*
 * Lets the passenger edit first name, last name, phone and email. The values are sent to the
 * server as one '#'-separated client_update request; when the server accepts, they are saved in
 * Global fields and shared preferences. The request runs on a worker thread behind a
 * non-cancelable progress dialog. The thread blocks on a Lock stored in Global, made before
 * sending, then reads the reply the service kept. Results go back to the UI thread through
 * returnResOK or UpdateFAILRunnable, and both clear the stored reply and dismiss the dialog.
 * registerUser is a static blocking counterpart for first registration. It follows the same
 * lock-then-read order and also stores the passenger id.
 */
package com.weldalin.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.Lock;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class UserProfileActivity extends BaseActivity implements Constants {
	/**
	 * Preference keys shared by the update flow and registerUser; only registerUser writes
	 * PASSENGER_ID.
	 */
	public static final String PASSENGER_ID = "com.dalvador.calltaxi.passengerid";
	public static final String FIRSTNAME = "com.dalvador.calltaxi.firstname";
	public static final String LASTNAME = "com.dalvador.calltaxi.lastname";
	public static final String PHONE = "com.dalvador.calltaxi.phone";
	public static final String EMAIL = "com.dalvador.calltaxi.email";
	public static final String STARTUP_MESSAGE_CHECKED = "com.dalvador.calltaxi.startupMessageChecked";

	private EditText firstnameEt;
	private EditText lastnameEt;
	private EditText phoneEt;
	private EditText emailEt;
	private TextView errorRegisterTaxiTv;
	/**
	 * Created on each register click and dismissed by whichever result runnable runs, so every
	 * update path must end in one of them.
	 */
	private ProgressDialog mQueryRunProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_profile);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		firstnameEt = (EditText) findViewById(R.id.firstnameEt);
		// A field is prefilled only when its Global value is non-blank; otherwise the layout's own
		// content stays.
		if (Global.firstname != null && Global.firstname.trim().length() > 0)
			firstnameEt.setText(Global.firstname);

		lastnameEt = (EditText) findViewById(R.id.lastnameEt);
		if (Global.lastname != null && Global.lastname.trim().length() > 0)
			lastnameEt.setText(Global.lastname);

		phoneEt = (EditText) findViewById(R.id.phoneEt);
		if (Global.phone != null && Global.phone.trim().length() > 0)
			phoneEt.setText(Global.phone);
		
		emailEt = (EditText) findViewById(R.id.emailEt);
		if (Global.email != null && Global.email.trim().length() > 0)
			emailEt.setText(Global.email);

		errorRegisterTaxiTv = (TextView) findViewById(R.id.errorRegisterTaxiTv);

		((TextView) findViewById(R.id.registerButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The connectivity check comes before validation, so an offline user sees
						// the internet alert even with empty fields.
						if (!DataUtils.checkInternet(UserProfileActivity.this)) {
							GuiUtils.showAlertDialog(
									UserProfileActivity.this
											.getString(R.string.error_internet_connection),
									null, UserProfileActivity.this);
							return;
						}

						// Removes apostrophes and '#' so a value cannot add fields to the
						// '#'-separated request; for example, "O'Brien#2" becomes "OBrien2". Email
						// is only trimmed.
						final String firstname = firstnameEt.getText().toString().trim().replaceAll("[\\'#]", "");
						final String lastname = lastnameEt.getText().toString().trim().replaceAll("[\\'#]", "");
						final String phone = phoneEt.getText().toString().trim().replaceAll("[\\'#]", "");
						final String email = emailEt.getText().toString().trim();

						// validate

						if (firstname.length() == 0 && lastname.length() == 0) {
							errorRegisterTaxiTv
									.setText(R.string.error_name_missing);
							errorRegisterTaxiTv.setVisibility(View.VISIBLE);
							return;
						}

						if (phone.length() == 0) {
							errorRegisterTaxiTv
									.setText(R.string.error_phone_missing);
							errorRegisterTaxiTv.setVisibility(View.VISIBLE);
							return;
						}

						Log.d("passenger_id : " + Global.passenger_id);
						// Built on the UI thread and run back there only after an accepted update.
						// It returns RESULT_OK to the caller and closes the screen.
						final Runnable returnResOK = new Runnable() {
							public void run() {
								Global.mService.setResponseUpdate(null);
								mQueryRunProgress.dismiss();
								UserProfileActivity.this.setResult(RESULT_OK);
								UserProfileActivity.this.finish();
							}
						};

						// update user data to server

						mQueryRunProgress = ProgressDialog.show(
								UserProfileActivity.this,
								UserProfileActivity.this.getString(R.string.wait),
								UserProfileActivity.this.getString(R.string.update_wait_message), true);
						// Not cancelable, so the user cannot reach the form again while the worker
						// is still waiting on the lock.
						mQueryRunProgress.setCancelable(false);
						
						new Thread(new Runnable() {
							public void run() {
								// prepare the update request
								String request = "client_update#"
										+ firstname + "#"
										+ lastname + "#"
										+ phone + "#"
										+ email;
								// Format: client_update#first#last#phone#email. An empty email
								// still yields a trailing '#'. The lock is made first, so an
								// answer that comes at once releases it.
								Lock update = Global.qUpdate = new Lock("update");
								Global.mService.sendRequest(request);

								update.lock();

								String queryResult = Global.mService
										.getResponseUpdate();
								Log.d("queryResult for UPDATE : "
										+ queryResult);

								if (queryResult == null) {
									runOnUiThread(new UpdateFAILRunnable(
											UserProfileActivity.this
													.getString(R.string.error_processing_response)));
									return;
								}

								// The -1 limit keeps trailing empty fields, so "update_rejected#"
								// gives two elements and an empty message is shown.
								String res[] = queryResult.split("#", -1);
								if (res.length == 0) {
									runOnUiThread(new UpdateFAILRunnable(
											UserProfileActivity.this
													.getString(R.string.error_processing_response)));
									return;
								}

								// A prefix match: any reply beginning with update_accepted counts
								// as success, and its other fields are ignored.
								if (queryResult
										.startsWith("update_accepted")) {
									Log.i("Passenger " + firstname + " "
											+ lastname
											+ " successfully updated.");

									// save the new data to preferences
									Global.firstname = firstname;
									Global.lastname = lastname;
									Global.phone = phone;
									Global.email = email;
									
									SharedPreferences.Editor edit = Global.prefs.edit();
									edit.putString(FIRSTNAME, firstname);
									edit.putString(LASTNAME, lastname);
									edit.putString(PHONE, phone);
									edit.putString(EMAIL, email);
									edit.commit();

									runOnUiThread(returnResOK);
								} else {
									Log.i("Passenger " + firstname + " "
											+ lastname
											+ " failed to be updated.");
									// The server's second field is shown as is; for example,
									// "update_rejected#Phone in use" shows "Phone in use". A reply
									// with no '#' falls back to the generic error_update text.
									String errMsg = "";
									if (res.length > 1)
										errMsg = res[1];
									else
										errMsg = UserProfileActivity.this
												.getString(R.string.error_update);

									// display error message
									runOnUiThread(new UpdateFAILRunnable(
											errMsg));
								}
							}
						}, "UpdateUserThread").start();
					}
				});
	}

	/**
	 * Runs on the UI thread for every failed update. It leaves the activity open with the message
	 * under the form so the user can retry.
	 */
	private class UpdateFAILRunnable implements Runnable {
		private String errorMessage = null;

		public UpdateFAILRunnable(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public void run() {
			errorRegisterTaxiTv.setText(errorMessage);
			errorRegisterTaxiTv.setVisibility(View.VISIBLE);
			Global.mService.setResponseUpdate(null);
			mQueryRunProgress.dismiss();
		}		
	}
	
	@Override
	public void onBackPressed() {
		// A passenger id of 0 or less means registration has not been completed. The screen then
		// finishes with RESULT_CANCELED set explicitly, so the caller can tell no account exists.
		if (Global.passenger_id > 0) {
			super.onBackPressed();
		} else {
			// mandatory user registration
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	    switch (id){
	    // The action bar's home arrow goes through the same back rule. The method returns true for
	    // every item, handled or not.
	    case android.R.id.home:
	    	onBackPressed();
	    	break;
	    }

	    return true;
	}
	
	/**
	 * Sends client_insert and waits on Global.qReg, made before the request, before reading the
	 * reply. Returns null on success, otherwise a message to show. For example,
	 * "registration_accepted#42" sets passenger_id to 42 and saves all fields.
	 */
	public static String registerUser(Context context, String firstname, String lastname, 
			String phone, String email) {

		String request = "client_insert#" + firstname + "#"
				+ lastname + "#" + phone + "#" + email;
		// The calling thread blocks at reg.lock() until the reply releases the lock. Unlike the
		// update click handler, these fields are sent without removing '#' or apostrophes.
		Lock reg = Global.qReg = new Lock("reg");
		Global.mService.sendRequest(request);

		reg.lock();

		String queryResult = Global.mService.getResponseReg();
		Log.d("queryResult for REGISTRATION : " + queryResult);

		if (queryResult == null) {
			Global.mService.setResponseReg(null);
			return context.getString(R.string.error_processing_response);
		}

		// Each return path below first clears the stored reply, so the next registration does not
		// read a stale one.
		String res[] = queryResult.split("#", -1);
		if (res.length == 0) {
			Global.mService.setResponseReg(null);
			return context.getString(R.string.error_processing_response);
		}

		if (queryResult.startsWith("registration_accepted")) {
			String errMsg = null;
			try {
				// A non-numeric id such as "registration_accepted#abc" throws before the
				// assignment. Global.passenger_id and the preferences then stay unchanged, and
				// error_number_format_exception is returned.
				Global.passenger_id = Integer.parseInt(res[1]);
				Log.i("Passenger " + firstname + " " + lastname
						+ " registered with ID "
						+ Global.passenger_id);

				Global.firstname = firstname;
				Global.lastname = lastname;
				Global.phone = phone;
				Global.email = email;

				// save registration data
				SharedPreferences.Editor edit = Global.prefs.edit();
				edit.putInt(PASSENGER_ID, Global.passenger_id);
				edit.putString(FIRSTNAME, firstname);
				edit.putString(LASTNAME, lastname);
				edit.putString(PHONE, phone);
				edit.putString(EMAIL, email);
				// commit writes synchronously and returns only after the preferences are stored,
				// before success is reported with null.
				edit.commit();

				Global.mService.setResponseReg(null);
				return null;
			} catch (NumberFormatException e) {
				Log.e("NumberFormatException", e);
				errMsg = context.getString(R.string.error_number_format_exception);
				Global.mService.setResponseReg(null);
				return errMsg;
			}
		} else {
			String errMsg = null;
			Log.i("Passenger " + firstname + " " + lastname
					+ " failed to be registered");
			if (res.length > 1) {
				// The code account_banned is matched ignoring case and replaced by localized text;
				// any other second field is returned verbatim. For example,
				// "registration_rejected#Duplicate phone" returns "Duplicate phone".
				errMsg = res[1];
				if (errMsg.equalsIgnoreCase("account_banned"))
					errMsg = context.getString(R.string.account_banned_msg);
			} else {
				errMsg = context.getString(R.string.error_registration);
			}
			Global.mService.setResponseReg(null);
			return errMsg;
		}
	}
}
