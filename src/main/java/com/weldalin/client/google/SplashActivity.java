package com.weldalin.client.google;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.weldalin.client.BaseActivity;
import com.weldalin.client.Global;
import com.weldalin.client.LoginActivity;
import com.weldalin.client.UserProfileActivity;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.Order;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.GoogleAccount;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.LocationUtils;
import com.weldalin.client.utils.Lock;
import com.weldalin.client.utils.Log;
import com.weldalin.client.utils.MyLocation;
import com.weldalin.client.utils.PlaySound;
import com.weldalin.profitaxi.client.R;

import java.util.ArrayList;

/**************************************************************************************************************************************
     SplashActivity:    Show splash screen.  Retreive existing passenger id from preferrences, or register the user with the server.

**************************************************************************************************************************************/

public class SplashActivity extends BaseActivity implements Constants {

    static final int DIALOG_STARTUP = 1;
    static final int DIALOG_NO_PROVIDER_ENABLED = 2;

    static ArrayList<Order> orders = new ArrayList<Order>();
    public static LocReceiver locReceiverFromProviders;

    public static MyLocation myLocation;
    public static Location currentLocation;   // set by locationResult

	private Intent serviceIntent;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("onCreate");
        super.onCreate(savedInstanceState);
 
        if (Global.prefs == null) {
    		Global.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
        Log.d("appKilled : "+Global.prefs.getBoolean("com.weldalin.client.appKilled", false));
        
    	// A set appKilled flag makes this launch only clear the flag and close, so the flag skips
    	// exactly one start and the next launch runs normally.
    	if (Global.prefs.getBoolean("com.weldalin.client.appKilled", false)) {
   			SharedPreferences.Editor editor = Global.prefs.edit();
   			editor.putBoolean("com.weldalin.client.appKilled", false);
    		editor.commit();
    		finish();
   			return;
    	}
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.splash);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Global.ctxSplashActivity = this;
                
		setupContent();
		
		SQLiteOrderDAO.getInstance(this).resetTempRemovedFromFavs();

		// Register to the location providers
		myLocation = new MyLocation ();
		// Location providers are registered before the internet check, so location updates keep
		// arriving even when the terminator dialog is shown.
		myLocation.registerLocationProviders(this, locationResult);

   		if (!DataUtils.checkInternet(this)) {
            GuiUtils.showTerminatorDialog(getString(R.string.error_internet_connection), null, android.R.drawable.ic_dialog_alert);
            return; 
   		}
   		
		// 0 means no passenger has been registered yet and drives the registration branch below.
		Global.passenger_id = Global.prefs.getInt("com.dalvador.calltaxi.passengerid", 0);
		Log.i("passenger_id from prefs "+Global.passenger_id);
		Global.firstname = Global.prefs.getString("com.dalvador.calltaxi.firstname", null);
		Global.lastname = Global.prefs.getString("com.dalvador.calltaxi.lastname", null);
		Global.phone = Global.prefs.getString("com.dalvador.calltaxi.phone", null);
		Global.email = Global.prefs.getString("com.dalvador.calltaxi.email", null);
		Global.startupMessageChecked = Global.prefs.getBoolean("com.dalvador.calltaxi.startupMessageChecked", false);
		
		// Bind to ProfiTaxiService
		serviceIntent = new Intent(this, ProfiTaxiService.class);
	    bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);

	    if (Global.passenger_id == 0) {
		// no passenger saved yet, so the user has to be registered
		    Log.i("passenger_id = 0");
			final ArrayList<String> accounts = GoogleAccount.getAccounts(this);
			Log.i("accounts.size : "+accounts.size());
			switch (accounts.size()) {
			case 0:
				// No Google account in the device
				Intent addAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
				addAccountIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// Request code 4 is handled in onActivityResult, which registers from the newly
				// added account.
				startActivityForResult(addAccountIntent, 4);
				break;

			case 1:
				// we found only one account, so just use it
				new Thread(new Runnable() {
					public void run() {
						// wait for the service to be initialized, on a lock made before the check so
						// that a service that connects in between still releases it
						Lock started = Global.qStartService = new Lock("start_service");
						if ((Global.mService == null) || (!mBound)) {
   		   					Log.i("registerUser wait for service to start");
   		   					started.lock();
						}
						
						String accountID = accounts.get(0);
						GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity.this, accountID);
						// Missing account details, or a null field, are sent as empty strings, so
						// registerUser never receives null for a name or phone.
						String errorOnRegistration = UserProfileActivity.registerUser(SplashActivity.this, (accountInfo == null || accountInfo.getFirstname() == null) ? "" : accountInfo.getFirstname(),
								(accountInfo == null || accountInfo.getLastname() == null) ? "" : accountInfo.getLastname(),
								(accountInfo == null || accountInfo.getPhone() == null) ? "" : accountInfo.getPhone(),
								accountID);	 
						// A non-null result is the error text; the exit dialog is shown and the
						// pickup screen is not launched.
						if (errorOnRegistration != null) {
		            		//it means the registration was not successful
		            		GuiUtils.showExitDialog(SplashActivity.this, errorOnRegistration);
		            		return;
						}
						launchAppWithDelay();
					}
				}, "RegistrationThread").start();
				break;
					
			default:
				// we found multiple accounts, so show dialog for user to choose
            	Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
				// Request code 2 returns from LoginActivity; RESULT_OK launches the pickup screen.
				startActivityForResult(loginIntent, 2);
				break;
			}

		} else {
			launchAppWithDelay(); 
		}		
    }

    /**
     * Receives each new position once it has been converted to LatLng by setCurrentLocation.
     */
    public static abstract class LocReceiver {
        public abstract void gotNewLocation(LatLng newLocation);
    }

    
    @Override
    protected void onDestroy() {
    	Log.i("onDestroy");
		if (mBound) {
			Log.d("unbinding from service...");
    		unbindService(mConnection);
			Log.d("stopping service...");
    		mBound = false;
    	}
        // Drops a pending launchAppWithDelay callback so PickupActivity is not started after this
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        // the location updates end with the splash that asked for them
        if (myLocation != null) myLocation.unregisterLocationProviders();

    	stopService(new Intent(this, ProfiTaxiService.class));
		Log.d("service stopped");
		// Ending the process after stopping the service means no static state in Global or in this
		// class's static fields outlives the splash screen.
		android.os.Process.killProcess(android.os.Process.myPid());
    	super.onDestroy();
    }

    
    @Override
    public void onBackPressed() {
    	// Back is ignored so the splash cannot be dismissed while registration or the delayed
    	// launch is pending.
    	return;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult requestCode : "+requestCode+", resultCode : "+resultCode);
		switch (requestCode) {
		case 2:
			// returned from the login screen
			if (resultCode == RESULT_OK) {
				launchAppWithDelay();
			} else {
				// Cancelling the login closes the app only when no passenger id was saved;
				// otherwise the splash stays open.
				if ((resultCode == RESULT_CANCELED) && (Global.passenger_id == 0)){
					// no account is selected and no passenger was saved in preferences, just close immediately
					finish();
				}
			}
			break;

		case 4:
			// returned from the add account settings
			switch (resultCode) {
			case RESULT_OK:	
				final ArrayList<String> accounts = GoogleAccount.getAccounts(this);
				if (accounts.size() > 0) {
					// onServiceConnected runs on this thread, so the registration thread waits for
					// the service, not this one. Until it connects, the service's own check cancels
					// this timer once it sees the account.
					if (Global.mService != null) Global.mService.cancelCheckGoogleAccountAddedTimer();
					// One or more Google account in the device
					switch (accounts.size()) {
				
					case 1:
						// we found only one account, so just use it
						new Thread(new Runnable() {
							public void run() {
								// wait for the service to be initialized
								Lock started = Global.qStartService = new Lock("start_service");
								if ((Global.mService == null) || (!mBound)) {
									Log.d("registerUser wait for service to start");
									started.lock();
								}
								String accountID = accounts.get(0);
								GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity.this, accountID);
								String errorOnRegistration = UserProfileActivity.registerUser(SplashActivity.this, (accountInfo == null || accountInfo.getFirstname() == null) ? "" : accountInfo.getFirstname(),
										(accountInfo == null || accountInfo.getLastname() == null) ? "" : accountInfo.getLastname(),
										(accountInfo == null || accountInfo.getPhone() == null) ? "" : accountInfo.getPhone(),
										accountID);	 
								if (errorOnRegistration != null) {
				            		//it means the registration was not successful
				            		GuiUtils.showExitDialog(SplashActivity.this, errorOnRegistration);
				            		return;
								}					
								launchAppWithDelay();
							}
						}, "RegistrationThread").start();
						
						break;
					
					default:
						// we found multiple accounts, so show dialog for user to choose
		            	Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivityForResult(loginIntent, 2);
						break;
					}
									
				} else {
					// The settings screen returned OK but still no account exists, so the app
					// closes.
					finish();
				}
				break;
			
			case RESULT_CANCELED:
				finish();
				break;
			}
	        break;

		case 5:
			// returned from the pickup screen
			if (resultCode == RESULT_OK) {
				// When the pickup screen ends with RESULT_OK, the splash closes as well, and
				// onDestroy then stops the service.
				finish();
				break;
			}
		}
	}

    private void setupContent() {
    	Global.playSound = new PlaySound(this);
    }

	private MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
	    @Override
	    public void gotLocation(Location location, boolean isLastKnown){
	    	if (location == null) return;
    		Log.d("gotLocation : Lat.="+location.getLatitude() + ", Lon.="+location.getLongitude());
	        currentLocation = location;
	        
	        // currentLocation is always updated, but the pickup location and receiver are only fed
	        // while following the providers.
	        if (myLocation.isFollowLocationProviders()) {
	        	setCurrentLocation(location, isLastKnown);
	        }
	    }
	};	
    
	/**
	 * Null locations are ignored; otherwise the pickup location and any registered receiver get
	 * the same converted position.
	 */
	public static void setCurrentLocation(Location location, boolean isLastKnown) {
    	if (location == null) return;
    	Global.pickupLocation = LocationUtils.getGmsLocation(location);
	    if (locReceiverFromProviders != null) {
	    	locReceiverFromProviders.gotNewLocation(LocationUtils.getGmsLocation(location));
	    }
	}

    private Handler handler = new Handler();

	/**
	 * The 2000 ms delay keeps the splash visible about two seconds before PickupActivity starts
	 * with request code 5.
	 */
	private void launchAppWithDelay() {
		 handler.postDelayed(new Runnable() {
		        public void run() {
		        	Log.d("LaunchApp");
		           	Intent pickupIntent = new Intent(SplashActivity.this, PickupActivity.class);
					startActivityForResult(pickupIntent, 5);
		        }
		    }, 2000);
	}

    private ServiceConnection mConnection = new ServiceConnection() {

        /** Defines callbacks for service binding, passed to bindService() */

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.d("onServiceConnected");
            // We've bound to ProfiTaxiService, cast the IBinder and get the service instance
            ProfiTaxiService.LocalBinder binder = (ProfiTaxiService.LocalBinder) service;
            Global.mService = binder.getService();
            // Set before the release, so a waiter that checks after it goes on at once.
            mBound = true;
            // Releases any thread waiting in lock() for the service; a fresh Lock replaces it so
            // later waiters block again until the next connection.
            Global.qStartService.unlock();
            Global.qStartService = new Lock("start_service");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.d("onServiceDisconnected");
            mBound = false;
        }
    };
    
    /** Flag indicating whether we are bound to the service. */
    private volatile boolean mBound = false;
    
}
