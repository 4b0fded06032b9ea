/*
 * Sign-in screen that lists the device's Google accounts in a single-choice list and registers the
 * chosen one. Tapping sign-in checks connectivity, then shows a non-cancelable progress dialog and
 * starts a worker thread. The worker waits for the service if needed, fetches the account details
 * and calls UserProfileActivity.registerUser. Success returns RESULT_OK to the caller, while
 * failure clears the service's login response and shows an exit dialog. Back only behaves normally
 * once a passenger id exists.
 */
package com.weldalin.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.GoogleAccount;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.Lock;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class LoginActivity extends BaseActivity implements Constants {

   private ListView lvAccounts;
   private String accountSelected;
   private ArrayAdapter<String> lvAdapter;
   private Button signInButton;
   private ProgressDialog mQueryRunProgress;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.d("onCreate");

      super.onCreate(savedInstanceState);

      setContentView(R.layout.login);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Prevents keyboard from auto-popup
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      // Find the sign-in button and attach a listener
      signInButton = (Button)findViewById(R.id.signInButton);
      // The single-choice layout supplies the checked-row look; the selection itself is kept in
      // accountSelected.
      lvAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
      for(String account : GoogleAccount.getAccounts(this)) {
         lvAdapter.add(account);
      }
      lvAccounts = (ListView)findViewById(R.id.lvAccounts);
      lvAccounts.setAdapter(lvAdapter);

      // preselect the first account mentioned in the list
      lvAccounts.setItemChecked(0, true);
      // The first account is used unless the user taps another row. With no account there is
      // nothing to sign in with.
      accountSelected = lvAdapter.isEmpty() ? null : lvAdapter.getItem(0);
      signInButton.setEnabled(accountSelected != null);

      lvAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap replaces the selection with that row's account string.
            accountSelected = lvAdapter.getItem(position);

         }
      });

      signInButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Without a connection an alert is shown and nothing else starts: no dialog and no
            // thread.
            if(!DataUtils.checkInternet(LoginActivity.this)) {
               GuiUtils.showAlertDialog(getString(R.string.error_internet_connection), null, LoginActivity.this);
               return;
            }

            Log.d("accountSelected : " + accountSelected);

            // Built on the UI thread but run later through runOnUiThread, because dismissing the
            // dialog and finishing must happen on the UI thread.
            final Runnable returnResOK = new Runnable() {
               @Override
               public void run() {
                  mQueryRunProgress.dismiss();
                  setResult(Activity.RESULT_OK);
                  finish();
               }
            };

            // Indeterminate and non-cancelable, so the user cannot leave while the worker runs;
            // both result runnables dismiss it.
            mQueryRunProgress = ProgressDialog.show(LoginActivity.this, getString(R.string.wait), getString(R.string.login_wait_message), true);
            mQueryRunProgress.setCancelable(false);

            new Thread(new Runnable() {

               @Override
               public void run() {

                  // Registration needs the service. As the log says, this worker waits on a fresh
                  // qStartService lock until the service starts. The lock is made before the check,
                  // so a service that connects in between still releases it. It runs off the UI
                  // thread, so the wait does not freeze the screen.
                  Lock started = Global.qStartService = new Lock(Global.ACTION_START_SERVICE);
                  if(Global.mService == null) {
                     Log.d("registerUser wait for service to start");
                     started.lock();
                  }

                  // Null account details, or any null field, become empty strings. For example,
                  // details with a phone of null pass "" for the phone.
                  GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(LoginActivity.this, accountSelected);
                  String error = UserProfileActivity.registerUser(LoginActivity.this,
                          accountInfo == null || accountInfo.getFirstname()==null ? "" : accountInfo.getFirstname(),
                          accountInfo == null || accountInfo.getLastname()==null ? "" : accountInfo.getLastname(),
                          accountInfo == null || accountInfo.getPhone()==null ? "" : accountInfo.getPhone(),
                          accountSelected);
                  // A non-null return from registerUser is treated as an error message and shown
                  // to the user.
                  if(error != null) {
                     runOnUiThread(new ReturnResFAILRunnable(error));
                     return;
                  }

                  runOnUiThread(returnResOK);
               }
            }).start();

         }
      });
   }

   @Override
   public void onBackPressed() {
      // A positive passenger_id is treated as already signed in, so back simply closes this
      // screen. Otherwise the caller gets RESULT_CANCELED.
      if(Global.passenger_id > 0) {
         super.onBackPressed();

      }else{
         setResult(Activity.RESULT_CANCELED);
         finish();
      }
   }

   /**
    * Carries the error text from the worker thread to the UI thread.
    */
   private class ReturnResFAILRunnable implements Runnable {
      private String errorMessage = null;

      public ReturnResFAILRunnable(String s) {
         errorMessage = s;
      }

      @Override
      public void run() {
         // Posted only after the worker's wait for the service, so mService is expected to be set
         // when this runs.
         Global.mService.setResponseLogin(null);
         mQueryRunProgress.dismiss();
         GuiUtils.showExitDialog(LoginActivity.this, errorMessage);
      }
   }
}
