/*
 * Runs the startup screen: it loads the saved passenger profile into Global, binds
 * ProfiTaxiService, and then registers the user from the device's single Google account, asks for
 * login or account creation, or goes straight to launching the map. Launching prefers a storage
 * root with at least 50 MB free, unpacks SKMaps resources there when that folder is missing, and
 * opens PickupActivity two seconds after the map library is configured. Location fixes from
 * MyLocation are kept in currentLocation and forwarded to Global.pickupLocation and an optional
 * static LocReceiver. Registration threads block on Global.qStartService until onServiceConnected
 * releases it, and onDestroy stops the service and kills the process.
 */
package com.weldalin.client.skobbler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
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

/**
 * Acts as listener both for map texture preparation and for SKVersioningManager map updates; the
 * version callbacks only log.
 */
public class SplashActivity extends BaseActivity implements Constants, SKPrepareMapTextureListener, SKMapUpdateListener {

	static final int DIALOG_STARTUP = 1;
	static final int DIALOG_NO_PROVIDER_ENABLED = 2;

	/**
	 * Set from outside to receive each followed fix as a LatLng; while null, fixes only update
	 * Global.pickupLocation.
	 */
	public static LocReceiver locReceiverFromProviders;

	/**
	 * Last non-null fix from MyLocation, stored whether or not provider following is on.
	 */
	public static Location currentLocation;
	public static MyLocation myLocation;

	/**
	 * Storage root plus "/SKMaps/"; the helper threads append subfolder names directly, e.g. a
	 * root of /files gives /files/SKMaps/GPXTracks.
	 */
	public static String mapResourcesDirPath = "";
	/**
	 * Byte multipliers; chooseStoragePath uses 50 * MEGA = 52,428,800 bytes as its threshold.
	 */
	public static final long MEGA = 1024 * 1024;
	public static final long KILO = 1024; 
	
	private Intent serviceIntent;

	/**
	 * Built when the activity is constructed on the main thread, so its posts run there even when
	 * launchAppWithDelay is called from a registration thread.
	 */
	private Handler handler = new Handler();

	static ArrayList<Order> orders = new ArrayList<Order>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("onCreate");
		super.onCreate(savedInstanceState);
		if (Global.prefs == null) {
			Global.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		Log.d("appKilled : " + Global.prefs.getBoolean("com.weldalin.client.appKilled", false));
		// A set appKilled flag is cleared and the splash finishes at once, with no layout, binding
		// or launch; finishing leads to onDestroy, which ends the process.
		if (Global.prefs.getBoolean("com.weldalin.client.appKilled", false)) {
			SharedPreferences.Editor editor = Global.prefs.edit();
			editor.putBoolean("com.weldalin.client.appKilled", false);
			editor.commit();
			finish();
		} else {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.splash);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			SKLogging.enableLogs(true);

			setupContent();

			SQLiteOrderDAO orderDao = SQLiteOrderDAO.getInstance(SplashActivity.this);
			orderDao.resetTempRemovedFromFavs();

			myLocation = new MyLocation();
			myLocation.registerLocationProviders(SplashActivity.this, locationResult);

			// Without a connection only the terminator dialog is shown; the service is not bound
			// and nothing is launched.
			if (!DataUtils.checkInternet(SplashActivity.this)) {
				GuiUtils.showTerminatorDialog(getString(R.string.error_internet_connection), null, android.R.drawable.ic_dialog_alert);
			} else {

				// 0 is the default when no id was saved and is treated below as an unregistered
				// user.
				Global.passenger_id = Global.prefs.getInt("com.dalvador.calltaxi.passengerid", 0);
				Log.i("passenger_id from prefs " + Global.passenger_id);

				Global.firstname = Global.prefs.getString("com.dalvador.calltaxi.firstname", null);
				Global.lastname = Global.prefs.getString("com.dalvador.calltaxi.lastname", null);
				Global.phone = Global.prefs.getString("com.dalvador.calltaxi.phone", null);
				Global.email = Global.prefs.getString("com.dalvador.calltaxi.email", null);
				Global.startupMessageChecked = Global.prefs.getBoolean("com.dalvador.calltaxi.startupMessageChecked", false);

				serviceIntent = new Intent(SplashActivity.this, ProfiTaxiService.class);
				// BIND_AUTO_CREATE starts the service if needed; mConnection then sets
				// Global.mService and releases any waiting registration thread.
				bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

				if (Global.passenger_id == 0) {
					Log.i("passenger_id = 0");
					final ArrayList<String> accounts = GoogleAccount.getAccounts(SplashActivity.this);
					Log.i("accounts.size : " + accounts.size());
					// Zero accounts opens the system add-account screen (request 4), exactly one
					// is registered automatically, and two or more open LoginActivity to choose
					// (request 2).
					switch (accounts.size()) {
					case 0:
						Intent goToSettings = new Intent(Settings.ACTION_ADD_ACCOUNT);
						goToSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivityForResult(goToSettings, 4);
						break;
					case 1:
						new Thread(new Runnable() {
							@Override
							public void run() {
								//wait for service to start if too fast (e.g. right after install), on a
								//lock made before the check, which a connection in between releases
								Lock started = Global.qStartService = new Lock("start_service");
								// mBound is read here on a background thread, which is why the
								// field is volatile.
								if (Global.mService == null || !mBound) {
									Log.i("registerUser wait for service to start");
									started.lock();
								}
								String email = accounts.get(0);
								GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity.this, email);
								// Missing account details are sent as empty strings; the email
								// always comes from the account list.
								String errorMessage = UserProfileActivity.registerUser(
										SplashActivity.this, 
										(accountInfo != null && accountInfo.getFirstname() != null ? accountInfo.getFirstname() : ""),  
										(accountInfo != null && accountInfo.getLastname() != null ? accountInfo.getLastname() : ""), 
										(accountInfo != null && accountInfo.getPhone() != null ? accountInfo.getPhone() : ""), 
										email);
								// A non-null message means registration failed, so an exit dialog
								// is shown instead of launching.
								if (errorMessage != null) {
									GuiUtils.showExitDialog(SplashActivity.this, errorMessage);
								} else {
									launchAppWithDelay();
								}
							}
						}, "RegistrationThread").start();
						break;
					default:
						Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivityForResult(loginIntent, 2);
					}
				} else {
					launchAppWithDelay();
				}
			}
		}
	}

	/**
	 * True from onServiceConnected until onServiceDisconnected or onDestroy clears it.
	 */
	private volatile boolean mBound = false;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("onServiceConnected");
			// cast the IBinder to get the ProfiTaxiService instance
			ProfiTaxiService.LocalBinder binder = (ProfiTaxiService.LocalBinder) service;
			// The cast works only because the service runs in this process and hands back its
			// LocalBinder.
			Global.mService = binder.getService();
			// mBound is set first, and waiters check both mService and mBound. Then any thread
			// waiting for the service wakes, and a fresh lock is installed.
			mBound = true;
			Global.qStartService.unlock();
			Global.qStartService = new Lock("start_service");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d("onServiceDisconnected");
			// Global.mService keeps its old value; only mBound shows the loss, which is why
			// waiters test both.
			mBound = false;
		}
	};

	/**
	 * called once the map textures are prepared; launches PickupActivity after a delay
	 */
	@Override
	public void onMapTexturesPrepared(boolean isSuccessful) {
		// log information on console
		Log.d("onMapTexturesPrepared " + isSuccessful);

		// initialize library configuration
		Utils.initializeLibrary(SplashActivity.this);

		// set map update listener
		SKVersioningManager.getInstance().setMapUpdateListener(SplashActivity.this);

		// Do initial delay
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// send user to the main Activity
				Log.d("LaunchApp");

				// Request code 5: a RESULT_OK from PickupActivity finishes this splash, and
				// onDestroy then ends the process.
				Intent intent = new Intent(SplashActivity.this, PickupActivity.class);
				startActivityForResult(intent, 5);
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		Log.i("onDestroy");
		// unbindService throws IllegalArgumentException for a connection that is not bound, hence
		// the guard.
		if(mBound) {
			Log.d("unbinding from service...");
			unbindService(mConnection);
			Log.d("stopping service...");
			mBound = false;
		}
		// Drops any pending PickupActivity launch so it cannot start after the splash is gone.
		handler.removeCallbacksAndMessages(null);
		// the location updates end with the splash that asked for them
		if (myLocation != null) myLocation.unregisterLocationProviders();

		// The service is stopped even if the binding was already lost, and killProcess then ends
		// the app, discarding every static and Global value.
		stopService(new Intent(this, ProfiTaxiService.class));
		Log.d("service stopped");
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
		switch (requestCode) {
		case 2: //after Login

			switch (resultCode) {
			case RESULT_OK:
				launchAppWithDelay();
				break;
			case RESULT_CANCELED:
				// A cancelled login closes the splash only if no passenger id has been stored;
				// otherwise the splash stays open with nothing launched.
				if (Global.passenger_id == 0) {
					finish();
				}
				break;
			}

			break;

		// Return from the add-account screen; accounts are read again because the user may have
		// added one or more.
		case 4:
			switch (resultCode) {
			case RESULT_OK:
				final ArrayList<String> accounts = GoogleAccount.getAccounts(SplashActivity.this);
				if (accounts.size() > 0) {
					// onServiceConnected runs on this thread, so the registration thread waits for
					// the service, not this one. Until it connects, the service's own check cancels
					// this timer once it sees the account.
					if (Global.mService != null) Global.mService.cancelCheckGoogleAccountAddedTimer();

					// Same split as in onCreate, except that zero accounts cannot reach this
					// point.
					switch (accounts.size()) {
					case 1:
						new Thread(new Runnable() {
							@Override
							public void run() {
								//wait for service to start if too fast (e.g. right after install)
								Lock started = Global.qStartService = new Lock("start_service");
								if (Global.mService == null || !mBound) {
									Log.d("registerUser wait for service to start");
									started.lock();
								}
								String email = accounts.get(0);
								GoogleAccount.AccountInfo accountInfo = GoogleAccount.getAccountDetails(SplashActivity.this, email);
								String errorMessage = UserProfileActivity.registerUser(
										SplashActivity.this, 
										(accountInfo != null && accountInfo.getFirstname() != null ? accountInfo.getFirstname() : ""),  
										(accountInfo != null && accountInfo.getLastname() != null ? accountInfo.getLastname() : ""), 
										(accountInfo != null && accountInfo.getPhone() != null ? accountInfo.getPhone() : ""), 
										email);
								if (errorMessage != null) {
									GuiUtils.showExitDialog(SplashActivity.this, errorMessage);
								} else {
									launchAppWithDelay();
								}
							}
						}, "RegistrationThread").start();
						break;
					default:
						Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivityForResult(loginIntent, 2);
					}

				} else {
					// Still no account after the settings screen, so the app closes.
					finish();
				}

				break;
			case RESULT_CANCELED:
				finish();
				break;
			}

			break;
		case 5:
			// Only RESULT_OK from PickupActivity finishes; any other result leaves the splash on
			// screen.
			switch (resultCode) {
			case RESULT_OK:
				finish();
				break;
			}

		}
	}

	@Override
	public void onMapVersionSet(int version) {
		// log information on console
		Log.d("onMapVersionSet " + version);

	}

	@Override
	public void onNewVersionDetected(int version) {
		// log information on console
		Log.d("onNewVersionDetected " + version);

	}

	@Override
	public void onNoNewVersionDetected() {
		// log information on console
		Log.d("onNoNewVersionDetected");

	}

	@Override
	public void onVersionFileDownloadTimeout() {
		Log.w("onVersionFileDownloadTimeout");
	}

	/**
	 * The empty body keeps back presses from closing the splash during startup.
	 */
	@Override
	public void onBackPressed() {
	}

	private void setupContent() {
		// setup media
		Global.playSound = new PlaySound(SplashActivity.this); 

	}

	/**
	 * A non-null fix becomes Global.pickupLocation and is also passed to locReceiverFromProviders
	 * when one is set, each through its own LocationUtils.getGmsLocation call.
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

	private MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

		@Override
		public void gotLocation(Location location, boolean isLastKnown) {
			// Null fixes are ignored, so currentLocation keeps its previous value.
			if (location == null) {
				return;
			} else {
				Log.d("gotLocation : Lat.=" + location.getLatitude() + ", Lon.=" + location.getLongitude());
				currentLocation = location;
				// Only while MyLocation follows the providers does a fix replace the pickup
				// location.
				if (myLocation.isFollowLocationProviders()) {
					setCurrentLocation(location, isLastKnown);
				}
			}
		}
	};

	/**
	 * Subclassed elsewhere and stored in locReceiverFromProviders to get each followed fix.
	 */
	public static abstract class LocReceiver {
		public abstract void gotNewLocation(LatLng latLng);
	}

	/**
	 * Sets the map resource path, then launches PickupActivity after 2000 ms, either directly when
	 * SKMaps exists or, on first run, through onMapTexturesPrepared once SKPrepareMapTextureThread
	 * has unpacked SKMaps.zip.
	 */
	private void launchAppWithDelay() {

		// check internal storage path or sdCard storage path
		String applicationPath = chooseStoragePath(SplashActivity.this);		
		Log.d("applicationPath : " + applicationPath);
		// A null root leaves mapResourcesDirPath at its previous value.
		if (applicationPath != null) {
			mapResourcesDirPath = applicationPath + "/SKMaps/";			
		}

		// initialize map resources directory path in the application field
		((CallTaxiSkobblerApplication)getApplication()).setMapResourcesDirPath(mapResourcesDirPath);

		// check if the map resources directory exists
		boolean skmapsDirExists = new File(mapResourcesDirPath).exists();
		// A missing folder means first run: the texture thread unpacks SKMaps.zip while the extra
		// assets and the map creator file are copied on their own threads at the same time.
		if (!skmapsDirExists) {
			// prepare SKMaps.zip file and other
			new SKPrepareMapTextureThread(SplashActivity.this, mapResourcesDirPath, "SKMaps.zip",
					SplashActivity.this).start();

			// copy other needed resources
			copyOtherResources();

			//prepare map creator file by copying it from assets to disk if it hasn't been prepared yet
			prepareMapCreatorFile();
		} else {
			// prepare map creator file by copying it from assets to disk if it hasn't been prepared yet
			prepareMapCreatorFile();

			// initialize library configuration
			Utils.initializeLibrary(SplashActivity.this);

			// set map update listener
			SKVersioningManager.getInstance().setMapUpdateListener(SplashActivity.this);

			// Do initial delay
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// send user to the main Activity
					Log.d("LaunchApp");

					Intent intent = new Intent(SplashActivity.this, PickupActivity.class);
					startActivityForResult(intent, 5);
				}
			}, 2000);
		}
	}

	/**
	 * Prefers internal files storage when the data partition has 50 MB free, else external files
	 * storage with 50 MB; failing both it falls back to the files directory, then the external
	 * one, returning null only without a usable context. Example: 30 MB internal and 80 MB
	 * external gives the external path; 30 MB and 20 MB gives the internal files path.
	 */
	public static String chooseStoragePath(Context applicationContext) {
		boolean candidateRootPathSuitable;
		long minimumRequiredMemorySize = 50 * MEGA;
		// Measured on the data partition, not on the files directory itself.
		long internalMemorySize = getAvailableMemorySize(Environment.getDataDirectory().getPath());
		if (internalMemorySize >= minimumRequiredMemorySize) {
			candidateRootPathSuitable = true;
		} else {
			candidateRootPathSuitable = false;
		}
		String candidateRootPath = null;
		if (candidateRootPathSuitable) {
			if (applicationContext != null 
					&& applicationContext.getFilesDir() != null) {
				candidateRootPath = applicationContext.getFilesDir().getPath();
			}
		} else {
			long externalMemorySize = 0;
			if (applicationContext != null 
					&& applicationContext.getExternalFilesDir(null) != null) {
				externalMemorySize = getAvailableMemorySize(applicationContext.getExternalFilesDir(null).toString());
				if (externalMemorySize >= minimumRequiredMemorySize) {
					candidateRootPath = applicationContext.getExternalFilesDir(null).toString();
				}
			}
		}
		if (candidateRootPath == null) {
			if (applicationContext != null 
					&& applicationContext.getFilesDir() != null) {
				candidateRootPath = applicationContext.getFilesDir().getPath();
			} else if (applicationContext != null
					&& applicationContext.getExternalFilesDir(null) != null) {
				candidateRootPath = applicationContext.getExternalFilesDir(null).toString();
			}
		}
		return candidateRootPath;
	}

	/**
	 * Returns free bytes on the partition holding path, or 0 when StatFs rejects the path.
	 */
	public static long getAvailableMemorySize(String path) {
		Log.d("[getAvailableMemorySize] path : " + path);
		StatFs stat = null;
		try {
			stat = new StatFs(path);
		} catch (IllegalArgumentException e) {
			Log.e("[getAvailableMemorySize] Exception when creating StatF ; message = " + e);
		}
		Method getAvailableBytesMethod = null;
		if (stat != null) {
			try {
				// getAvailableBytes is looked up by reflection so the code also runs where it is
				// absent; those levels use block counts instead.
				getAvailableBytesMethod = stat.getClass().getMethod("getAvailableBytes");
			} catch (NoSuchMethodException e) {
				Log.w("[getAvailableMemorySize] Exception at getAvailableMemorySize");
			}
			if (getAvailableBytesMethod != null) {
				// OK - new API
				try {
					Log.d("[getAvailableMemorySize] Using new API for getAvailableMemorySize method !!!");
					return (Long) getAvailableBytesMethod.invoke(stat);
				} catch (IllegalAccessException | InvocationTargetException e) {
					// fall back to the deprecated methods
					long availableBlocks = stat.getAvailableBlocks();
					long size = stat.getBlockSize();
					// Both factors are long, so the product cannot overflow int; e.g. 100,000
					// blocks of 4096 bytes gives 409,600,000.
					return availableBlocks * size;
				}
			} else {
				// use deprecated methods on older API levels
				long availableBlocks = stat.getAvailableBlocks();
				long size = stat.getBlockSize();
				return availableBlocks * size;
			}
		}
		// Reached only when StatFs could not be created, so chooseStoragePath treats that path as
		// too small.
		return 0;
	}

	/**
	 * copy GPXTracks and images from assets to disk
	 */
	private void copyOtherResources() {
		//copying some other files too
		new Thread() {
			// Runs alongside SKPrepareMapTextureThread, which writes into the same SKMaps folder.
			public void run() {
				try {
					//copy sample GPX tracks
					String gpxTracksFilesPath = mapResourcesDirPath + "GPXTracks";
					File gpxTracksFilesDir = new File(gpxTracksFilesPath);
					if (!gpxTracksFilesDir.exists()) {
						// mkdirs also creates the SKMaps parent if the texture thread has not made
						// it yet, so the copy always has a target.
						gpxTracksFilesDir.mkdirs();
					}
					Utils.copyAssetsToFolder(getAssets(), "GPXTracks", mapResourcesDirPath + "GPXTracks");

					//copy images
					String imagesFilesPath = mapResourcesDirPath + "images";
					File imagesFilesDir = new File(imagesFilesPath);
					if (!imagesFilesDir.exists()) {
						imagesFilesDir.mkdirs();
					}
					Utils.copyAssetsToFolder(getAssets(), "images", mapResourcesDirPath + "images");
				} catch (IOException e) {
					// A failed copy is only printed; launching goes on regardless.
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void prepareMapCreatorFile() {
		final CallTaxiSkobblerApplication application = (CallTaxiSkobblerApplication) getApplication(); 
		new Thread(new Runnable() {

			public void run() {
				try {
					// Background priority keeps the copy from competing with the UI thread.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					String mapCreatorFilePath = mapResourcesDirPath + "MapCreator";
					File mapCreatorFileDir = new File(mapCreatorFilePath);
					if (!mapCreatorFileDir.exists()) {
						mapCreatorFileDir.mkdirs();
					}
					// The path is stored on the application before the copy runs, so it is set
					// even if the copy fails.
					application.setMapCreatorFilePath(mapCreatorFilePath + "/mapcreatorFile.json");
					Utils.copyAsset(getAssets(), "MapCreator", mapCreatorFilePath, "mapcreatorFile.json");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	} 
}
