/*
 * Runs the app's start-up screen. It loads saved passenger details from shared preferences, binds
 * to ProfiTaxiService and starts location updates when location permissions are held. When no
 * passenger id is stored, it registers the user from the device's Google account on a background
 * thread, or sends them to LoginActivity or the add-account screen. Once a user is known,
 * launchAppWithDelay picks a folder for map resources, unpacks map textures on first run, copies
 * assets, initializes the map library and opens PickupActivity after two seconds. onActivityResult
 * decides, by request codes 2, 4 and 5, whether to go on or finish.
 */
package com.weldalin.client.skobbler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.skobbler.ngx.SKPrepareMapTextureListener;
import com.skobbler.ngx.SKPrepareMapTextureThread;
import com.skobbler.ngx.util.SKLogging;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import com.skobbler.ngx.versioning.SKVersioningManager;
import com.weldalin.client.BaseActivity;
import com.weldalin.client.Global;
import com.weldalin.client.LoginActivity;
import com.weldalin.client.UserProfileActivity;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.Order;
import com.weldalin.client.google.PickupActivity;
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own permission, map-texture and map-version listener, so EasyPermissions,
 * SKPrepareMapTextureThread and SKVersioningManager all call back into this activity.
 */
public class SplashActivity1 extends BaseActivity implements EasyPermissions.PermissionCallbacks, Constants, SKPrepareMapTextureListener, SKMapUpdateListener {

    /** Dialog IDs */
	static final int DIALOG_STARTUP = 1;
	static final int DIALOG_NO_PROVIDER_ENABLED = 2;

	/**
	 * Shared across the app; it is created in onCreate or onPermissionsGranted only once both
	 * location permissions are held, and onDestroy unregisters its providers.
	 */
	public static MyLocation myLocation;
	static ArrayList<Order> orders = new ArrayList<>();

	/**
	 * MEGA is 1024 * 1024 = 1,048,576 bytes, so the 50 * MEGA threshold in chooseStoragePath is
	 * 52,428,800 bytes.
	 */
	public static final long KILO = 1024;
	public static final long MEGA = KILO * KILO;
	/**
	 * Set by launchAppWithDelay and always ends in "/SKMaps/", so the copy methods append folder
	 * names such as "GPXTracks" with no separator.
	 */
	public static String mapResourcesDirPath = "";

    private Intent serviceIntent;

    /**
     * Holds the latest non-null fix whether or not myLocation follows the providers; only
     * Global.pickupLocation depends on that flag.
     */
    public static Location currentLocation;
    
    /**
     * Optional listener; when non-null, setCurrentLocation passes it each fix that reaches it,
     * already converted to LatLng.
     */
    public static LocReceiver locReceiverFromProviders;
    
    public static abstract class LocReceiver {
    	public abstract void gotNewLocation(LatLng loc);
    }
	
	/**
	 * Receives fixes from myLocation; null fixes are dropped before any field changes.
	 */
	private MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		
		@Override
		public void gotLocation(Location location, boolean isLastKnown) {
            if (location == null) {
                return;
            }
            Log.d("gotLocation : Lat.=" + location.getLatitude() + ", Lon.=" + location.getLongitude());

            currentLocation = location;

            // Only while myLocation follows the providers does a fix replace the pickup location
            // and reach the receiver.
            if (myLocation.isFollowLocationProviders()) {
                setCurrentLocation(location, isLastKnown);
            }
		}
	};

    /**
     * Volatile because the registration threads read it off the UI thread, while the connection
     * callbacks write it on the UI thread.
     */
    private volatile boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("onServiceConnected");

            // We've bound to the local service, cast the IBinder and get the service instance
            // this is important because activity is treating service as a local object
            ProfiTaxiService.LocalBinder binder = (ProfiTaxiService.LocalBinder) service;
            Global.mService = binder.getService();
            // Set before the release, so a waiter that checks after it goes on at once.
            mBound = true;

            // Releases a registration thread blocked on the current lock, then puts a fresh lock
            // in Global.qStartService so a later unlock acts on a new instance.
            Global.qStartService.unlock();
            Global.qStartService = new Lock("start_service");
      }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("onServiceDisconnected");
            // With mBound false, registration threads started after this wait again, and onDestroy
            // skips unbinding.
            mBound = false;
        }
    };

    /**
     * EasyPermissions reads the results and calls onPermissionsGranted or onPermissionsDenied on
     * this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Tells the two requests apart by what was granted. Two permissions whose first contains
     * ".ACCESS_" (as in "android.permission.ACCESS_COARSE_LOCATION") start location updates; a
     * lone GET_ACCOUNTS runs the same account flow as onCreate.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Will be called if the user accepted the permission!
        if (perms.size() == 2 && perms.get(0).indexOf(".ACCESS_") > 0) {
            myLocation = new MyLocation();
            myLocation.registerLocationProviders(this, locationResult);
        } else if (perms.size() == 1 && perms.get(0).equals(Manifest.permission.GET_ACCOUNTS)) {
            final ArrayList<String> accounts = GoogleAccount.getAccounts(SplashActivity1.this);
            // Several accounts go to LoginActivity (request 2); none opens the add-account screen
            // (request 4); exactly one is registered at once.
            if (accounts.size() > 1) {
                Intent i = new Intent(SplashActivity1.this, LoginActivity.class);
                startActivityForResult(i, 2);
            } else if (accounts.isEmpty()) {
                // no account yet: the add-account screen, as on a start without one (request 4)
                startActivityForResult(new Intent(Settings.ACTION_ADD_ACCOUNT), 4);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Registration needs Global.mService, so this background thread blocks
                        // until onServiceConnected unlocks it. Blocking here keeps the UI thread
                        // free to receive that callback. The lock is made before the check, so a
                        // connection in between still releases it.
                        Lock started = Global.qStartService = new Lock("start_service");
                        if (Global.mService == null || !mBound) {
                            Log.i("registerUser wait for service to start");
                            started.lock();
                        }

                        // The list holds exactly one account in this branch, so index 0 is that
                        // account.
                        String email = accounts.get(0);
                        GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity1.this, email);

                        // Missing account details, or missing fields in them, are passed on as
                        // empty strings, so registerUser always gets four non-null values.
                        String errorMessage = UserProfileActivity.registerUser(SplashActivity1.this,
                                accountInfo != null && accountInfo.getFirstname() != null ? accountInfo.getFirstname() : "",
                                accountInfo != null && accountInfo.getLastname() != null ? accountInfo.getLastname() : "",
                                accountInfo != null && accountInfo.getPhone() != null ? accountInfo.getPhone() : "",
                                email);
                        // A non-null message means registration failed; the exit dialog is shown
                        // and the map is never launched.
                        if (errorMessage != null) {
                            GuiUtils.showExitDialog(SplashActivity1.this, errorMessage);
                            return;
                        }

                        // Runs on this background thread, but the PickupActivity start goes
                        // through handler, which was made on the UI thread, so it still runs
                        // there.
                        launchAppWithDelay();
                    }
                }, "RegistrationThread").start();
            }

            // Ask for both location permissions at once
            EasyPermissions.requestPermissions(this, "Permisii necesare pentru rularea aplicatiei", 123,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i("onCreate");

		super.onCreate(savedInstanceState);
		
		if (Global.prefs == null) {
			Global.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}

        Log.d("appKilled : " + Global.prefs.getBoolean("com.weldalin.client.appKilled", false));
        // When the flag is set, it is cleared and the activity finishes before any layout, service
        // or location work. commit writes synchronously, so the flag is stored as false before
        // finish.
        if (Global.prefs.getBoolean("com.weldalin.client.appKilled", false)) {
            SharedPreferences.Editor editor = Global.prefs.edit();
            editor.putBoolean("com.weldalin.client.appKilled", false);
            editor.commit();
            finish();
            return;
        }

		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SKLogging.enableLogs(true);

		setupContent();
		
		SQLiteOrderDAO dao = SQLiteOrderDAO.getInstance(this);
		dao.resetTempRemovedFromFavs();

        // Location updates start here only when both permissions are already held; otherwise they
        // start from onPermissionsGranted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            myLocation = new MyLocation();
            myLocation.registerLocationProviders(this, locationResult);
		}

        // Without internet, a dialog is shown and onCreate returns before the profile is read or
        // the service is bound.
        if (!DataUtils.checkInternet(this)) {
            GuiUtils.showTerminatorDialog(this.getString(R.string.error_internet_connection), null,
                    android.R.drawable.ic_dialog_alert);
            return;
        }

        // 0 is the default when no passenger was ever saved, and it selects the registration path
        // below.
        Global.passenger_id = Global.prefs.getInt("com.dalvador.calltaxi.passengerid", 0);
        Log.i("passenger_id from prefs " + Global.passenger_id);

        Global.firstname = Global.prefs.getString("com.dalvador.calltaxi.firstname", null);
        Global.lastname = Global.prefs.getString("com.dalvador.calltaxi.lastname", null);
        Global.phone = Global.prefs.getString("com.dalvador.calltaxi.phone", null);
        Global.email = Global.prefs.getString("com.dalvador.calltaxi.email", null);
        Global.startupMessageChecked = Global.prefs.getBoolean("com.dalvador.calltaxi.startupMessageChecked", false);

        serviceIntent = new Intent(this, ProfiTaxiService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected later fills
        // Global.mService and releases any waiting registration thread.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

		if (Global.passenger_id == 0) {
            Log.i("passenger_id = 0");

			final ArrayList<String> accounts = new ArrayList<>();

            // READ_CONTACTS is asked for on its own with request code 22, apart from the accounts
            // flow.
            if (ContextCompat.checkSelfPermission(SplashActivity1.this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                MyCheckPermission(Manifest.permission.READ_CONTACTS);
            }

            String[] perms = { Manifest.permission.GET_ACCOUNTS };
            if (EasyPermissions.hasPermissions(this, perms)) {
                for (String account: GoogleAccount.getAccounts(SplashActivity1.this)) {
                    accounts.add(account);
                }

                Log.i("accounts.size : " + accounts.size());
                switch (accounts.size()) {
                // No account: the system add-account screen is limited to the "com.google" type;
                // its result comes back under request 4.
                case 0:
                    Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    i.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
                    startActivityForResult(i, 4);
                    break;
                case 1:
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Creates the lock before testing mBound, so a connection arriving
                            // between the two still releases this lock, and the thread never waits
                            // on a service that is already bound.
                            Lock started = Global.qStartService = new Lock("start_service");
                            if (Global.mService == null || !mBound) {
                                Log.i("registerUser wait for service to start");
                                started.lock();
                            }

                            String email = accounts.get(0);
                            GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity1.this, email);

                            String errorMessage = UserProfileActivity.registerUser(SplashActivity1.this,
                                    accountInfo != null && accountInfo.getFirstname() != null ? accountInfo.getFirstname() : "",
                                    accountInfo != null && accountInfo.getLastname() != null ? accountInfo.getLastname() : "",
                                    accountInfo != null && accountInfo.getPhone() != null ? accountInfo.getPhone() : "",
                                    email);
                            if (errorMessage != null) {
                                GuiUtils.showExitDialog(SplashActivity1.this, errorMessage);
                                return;
                            }

                            launchAppWithDelay();
                        }
                    }, "RegistrationThread").start();
                    break;
                // Two or more accounts: the user picks in LoginActivity, whose result comes back
                // as request 2.
                default:
                    i = new Intent(this, LoginActivity.class);
                    startActivityForResult(i, 2);
                }
            } else {
                // Ask for the accounts permission
                EasyPermissions.requestPermissions(this, "Permisii necesare pentru rularea aplicatiei", 123,
                        Manifest.permission.GET_ACCOUNTS);
                }
			} else {
            // A stored passenger id means the user is already registered, so the map starts at
            // once.
            launchAppWithDelay();
			}
	}

    /**
     * Asks for one permission with request code 22 only when it is not granted and Android does
     * not ask for a rationale; when a rationale is due, nothing is requested.
     */
    private void MyCheckPermission(String iPermission){

        if (ContextCompat.checkSelfPermission(SplashActivity1.this,
                iPermission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity1.this,
                    iPermission)) {
            } else {
                ActivityCompat.requestPermissions(SplashActivity1.this,
                        new String[]{iPermission},
                        22);
            }
        }
    }

	/**
	 * Called by SKPrepareMapTextureThread after it unpacks the textures on first run. From here on
	 * it does the same as the existing-folder branch of launchAppWithDelay: library init, version
	 * listener, then PickupActivity after 2000 ms.
	 */
	@Override
	public void onMapTexturesPrepared(boolean prepared) {
        Log.d("onMapTexturesPrepared " + prepared);

        Utils.initializeLibrary(this);
        SKVersioningManager.getInstance().setMapUpdateListener(this);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
                Log.d("LaunchApp");
				Intent i = new Intent(SplashActivity1.this, PickupActivity.class);
				// Request code 5: onActivityResult finishes the splash when PickupActivity returns
				// RESULT_OK.
				startActivityForResult(i, 5);
			}
		}, 2000L);
	}

	/**
	 * Created while the activity is built on the main thread, so posted launches run there;
	 * onDestroy removes any still pending.
	 */
	private Handler handler = new Handler();

    /**
     * Empty on purpose so Back does nothing while the splash runs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Unbinds if bound, drops pending launches, stops location updates and the service, and then
     * kills the process. That ends every thread of the app, including registration and copy
     * threads.
     */
    @Override
	protected void onDestroy() {
        Log.i("onDestroy");

        // Unbind from the service
        if (mBound) {
            Log.d("unbinding from service...");
            unbindService(mConnection);

            Log.d("stopping service...");
            mBound = false;
        }

		// Remove the pending launch callbacks if there are any
		handler.removeCallbacksAndMessages(null);
        // the location updates end with the splash that asked for them
        if (myLocation != null) myLocation.unregisterLocationProviders();
        // Stops the service even when it was never bound, for example after the no-internet return
        // in onCreate.
        stopService(new Intent(this, ProfiTaxiService.class));
        Log.d("service stopped");

        // kill threads
        android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

    /**
     * Denial leaves the splash showing with no further request.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Nothing to do when permissions are denied
    }

	/**
	 * Request codes: 4 is the add-account screen, 2 is LoginActivity and 5 is PickupActivity. Any
	 * other code or result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);

        switch (requestCode) {
        case 4:
            switch (resultCode) {
            case RESULT_OK:
                ArrayList<String> accounts = GoogleAccount.getAccounts(SplashActivity1.this);
                // An OK result with still no account on the device ends the splash.
                if (accounts.size() > 0) {
                    // onServiceConnected runs on this thread, so the registration thread waits for
                    // the service, not this one. Until it connects, the service's own check
                    // cancels this timer once it sees the account.
                    if (Global.mService != null) Global.mService.cancelCheckGoogleAccountAddedTimer();

                    // Same split as in onCreate: one account registers in the background, more go
                    // to LoginActivity.
                    switch (accounts.size()) {
                    case 1:
                        final String email = accounts.get(0);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Lock started = Global.qStartService = new Lock("start_service");
                                if (Global.mService == null || !mBound) {
                                    Log.d("registerUser wait for service to start");
                                    started.lock();
                                }
                                GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity1.this, email);

                                String errorMessage = UserProfileActivity.registerUser(SplashActivity1.this,
                                        accountInfo != null && accountInfo.getFirstname() != null ? accountInfo.getFirstname() : "",
                                        accountInfo != null && accountInfo.getLastname() != null ? accountInfo.getLastname() : "",
                                        accountInfo != null && accountInfo.getPhone() != null ? accountInfo.getPhone() : "",
                                        email);
                                if (errorMessage != null) {
                                    GuiUtils.showExitDialog(SplashActivity1.this, errorMessage);
                                    return;
                                }

                                launchAppWithDelay();
                            }
                        }, "RegistrationThread").start();
                        break;
                    default:
                        Intent i = new Intent(SplashActivity1.this, LoginActivity.class);
                        startActivityForResult(i, 2);
                    }
                } else {
                    finish();
                }
                break;
            // Closing the add-account screen ends the app's start.
            case RESULT_CANCELED:
                finish();
                break;
            default:
            }
            break;
        case 2:
            switch (resultCode) {
            case RESULT_OK:
                launchAppWithDelay();
                break;
            case RESULT_CANCELED:
                // A cancelled login ends the splash only if no passenger id was stored, for
                // example by LoginActivity.
                if (Global.passenger_id == 0) {
                    finish();
                }
                break;
            default:
            }
            break;
        case 5:
            switch (resultCode) {
            case RESULT_OK:
                // Returning OK from PickupActivity finishes the splash, which leads to onDestroy
                // and the process kill. Cancel leaves the splash on screen.
                finish();
                break;
            case RESULT_CANCELED:
                break;
            default:
            }
            break;
        default:
        }

	}
	
	private void setupContent() {
		// Makes the shared sound player with this activity as its context.
		Global.playSound = new PlaySound(this);
    }

	/**
	 * Static so code outside the activity can push a fix; null is ignored. Each call converts the
	 * location twice, once for Global.pickupLocation and once for the receiver.
	 */
	public static void setCurrentLocation(Location location, boolean isLastKnown) {
		if (location == null) {
			return;
		}

		Global.pickupLocation = LocationUtils.getGmsLocation(location);

		if (locReceiverFromProviders != null) {
			locReceiverFromProviders.gotNewLocation(LocationUtils.getGmsLocation(location));
		}
	}

    /**
     * Sets up map storage and decides whether textures must be unpacked before the map can open.
     * It can run on a registration thread or on the UI thread, from onActivityResult.
     */
    private void launchAppWithDelay() {
        String applicationPath = SplashActivity1.chooseStoragePath(SplashActivity1.this);
        Log.d("applicationPath : " + applicationPath);
        // Null comes only when the context has neither an internal nor an external files folder.
        if (applicationPath != null) {
            SplashActivity1.mapResourcesDirPath = applicationPath + "/SKMaps/";
        } else {
            // Only this fallback creates the folder here; on the other path a missing folder is
            // what starts the unpacking below.
            SplashActivity1.mapResourcesDirPath = SplashActivity1.this.getFilesDir().toString() + "/SKMaps/";
            final File file = new File(SplashActivity1.mapResourcesDirPath);
            if ( !file.exists()) {
                file.mkdir();
            }
        }

        ((CallTaxiSkobblerApplication)getApplication()).setMapResourcesDirPath(mapResourcesDirPath);

        File f = new File(mapResourcesDirPath);
        // A missing folder marks a first run: the thread unpacks "SKMaps.zip" into it and then
        // calls onMapTexturesPrepared, which opens the map.
        if (!f.exists()) {
            /* initialize SKPrepareMapTextureThread with appropriate values */
            SKPrepareMapTextureThread prepareThread = new SKPrepareMapTextureThread(SplashActivity1.this, mapResourcesDirPath, "SKMaps.zip", SplashActivity1.this);
            prepareThread.start();

            /* copy other necessary files */
            copyOtherResources();

            /* copy the mapcreator file */
            prepareMapCreatorFile();
        } else {
            // The folder exists, so the textures are assumed unpacked and the map is prepared and
            // opened at once, after the same 2000 ms delay.
            prepareMapCreatorFile();

            Utils.initializeLibrary(SplashActivity1.this);
            SKVersioningManager.getInstance().setMapUpdateListener(SplashActivity1.this);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("LaunchApp");
                    Intent i = new Intent(SplashActivity1.this, PickupActivity.class);
                    startActivityForResult(i, 5);
                }
            }, 2000L);
        }
    }

    /**
     * Needs at least 50 MB free. For example, 80 MB free on internal storage gives the internal
     * files folder; 30 MB internal with 200 MB external gives the external folder; 30 MB on both
     * falls through to the internal folder. Null only when ctx is null or has neither folder.
     */
    public static String chooseStoragePath(Context ctx) {
        if (SplashActivity1.getAvailableMemorySize(Environment.getDataDirectory().getPath()) >= 50 * MEGA) {
            if (ctx != null && ctx.getFilesDir() != null) {
                return ctx.getFilesDir().getPath();
            }
        } else {
            if (ctx != null && ctx.getExternalFilesDir(null) != null
                    && SplashActivity1.getAvailableMemorySize(ctx.getExternalFilesDir(null).toString()) >= 50 * MEGA) {
                return ctx.getExternalFilesDir(null).toString();
            }
        }
        if (ctx != null && ctx.getFilesDir() != null) {
            return ctx.getFilesDir().getPath();
        } else if (ctx != null && ctx.getExternalFilesDir(null) != null) {
            return ctx.getExternalFilesDir(null).toString();
        }

        return null;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getAvailableMemorySize(String path) {
        Log.d("[getAvailableMemorySize] path : " + path);
        StatFs stat = null;
        try {
            stat = new StatFs(path);
        } catch (IllegalArgumentException e) {
            Log.e("[getAvailableMemorySize] Exception when creating StatF ; message = " + e);
        }
        long availableSpace = 0;
        if (stat != null) {
            Method getAvailableBytesMethod = null;
            try {
                getAvailableBytesMethod = stat.getClass().getMethod("getAvailableBytes");
            } catch (NoSuchMethodException e) {
                Log.w("[getAvailableMemorySize] Exception at getAvailableMemorySize");
            }
            if (getAvailableBytesMethod != null) {
                try {
                    Log.d("[getAvailableMemorySize] Using new API for getAvailableMemorySize method !!!");
                    availableSpace = (Long) getAvailableBytesMethod.invoke(stat);
                    return availableSpace;
                } catch (IllegalAccessException e) {
                    // The cast to long comes before the multiply: 1,000,000 blocks of 4096 bytes
                    // is 4,096,000,000, which would overflow an int.
                    availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                } catch (InvocationTargetException e) {
                    availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                }
            } else {
                availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
            return availableSpace;
        } else {
            return availableSpace;
        }
    }

    /**
     * Copy the necessary files.
     */
    private void copyOtherResources() {
        // Runs alongside the texture thread and creates the GPXTracks and images folders before
        // copying assets into them. An IOException is only printed, so a copy can stop partway
        // without the caller knowing.
        new Thread() {
            @Override
            public void run() {
                try {
                    // GPX Tracks folder
                    String gpxTracksPath = mapResourcesDirPath + "GPXTracks";
                    File gpxTracksFolder = new File(gpxTracksPath);
                    if (!gpxTracksFolder.exists()) {
                        gpxTracksFolder.mkdirs();
                    }
                    Utils.copyAssetsToFolder(getAssets(), "GPXTracks", mapResourcesDirPath + "GPXTracks");

                    // images folder
                    String imagesPath = mapResourcesDirPath + "images";
                    File imagesFolder = new File(imagesPath);
                    if (!imagesFolder.exists()) {
                        imagesFolder.mkdirs();
                    }
                    Utils.copyAssetsToFolder(getAssets(), "images", mapResourcesDirPath + "images");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Copy the map creator file.
     */
    private void prepareMapCreatorFile() {
        // copy the map creator file and set its path to the application instance
        final CallTaxiSkobblerApplication app = (CallTaxiSkobblerApplication) getApplication();
        // Lowers its own priority to background so the copy does not compete with the UI. The JSON
        // path is set on the application before the copy begins.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    String mapCreatorFilePath = mapResourcesDirPath + "MapCreator";
                    File mapCreatorFileFolder = new File(mapCreatorFilePath);
                    if (!mapCreatorFileFolder.exists()) {
                        mapCreatorFileFolder.mkdirs();
                    }
                    app.setMapCreatorFilePath(mapCreatorFilePath + "/mapcreatorFile.json");

                    Utils.copyAsset(getAssets(), "MapCreator", mapCreatorFilePath, "mapcreatorFile.json");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The map-version callbacks only log; no update is started from this activity.
     */
    @Override
    public void onNoNewVersionDetected() {
        Log.d("onNoNewVersionDetected");
    }

    @Override
    public void onNewVersionDetected(int newVersion) {
        Log.d("onNewVersionDetected " + newVersion);
    }

    @Override
    public void onVersionFileDownloadTimeout() {
        Log.w("onVersionFileDownloadTimeout");
    }

    @Override
    public void onMapVersionSet(int newVersion) {
        Log.d("onMapVersionSet " + newVersion);
    }
}
