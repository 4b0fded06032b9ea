package com.weldalin.client.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Requests live updates from enabled providers and reports the last known fix at once. The first
 * live fix cancels that timer.
 */
public class MyLocation implements Constants {
	/**
	 * Updates arrive at most every 2000 ms, with no minimum movement.
	 */
	private static final long LOCATION_UPDATE_MIN_TIME = 2000; // ms
	private static final long LOCATION_UPDATE_MIN_DISTANCE = 0; // meters
	
	private Timer timer = null;
	private LocationManager lm = null;
	private LocationResult locationResult = null;
	private boolean gps_enabled=false;
	private boolean network_enabled=false;
	private boolean followLocationProviders = true;
	
	public static abstract class LocationResult{
		public abstract void gotLocation(Location location, boolean isLastKnown);
	}
	
	/**
	 * Returns false and starts no timer when neither provider is enabled. The update requests stay
	 * until unregisterLocationProviders.
	 */
	public boolean registerLocationProviders(Context ctx, LocationResult result) {
		//I use LocationResult callback class to pass location value from MyLocation to user code.
		locationResult = result;
		
		if (lm == null) {
			lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		
		//exceptions will be thrown if provider is not permitted
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch(Exception ex) {}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception ex) {}

		if (gps_enabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, locationListenerGps);
		}
		
		if (network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, locationListenerNetwork);
		}

		if (!gps_enabled && !network_enabled) {
			return false;
		}
		
		// a timer left from an earlier call is ended before it is replaced
		if (timer != null) timer.cancel();
		timer = new Timer("GetLastLocation timer");
		// A delay of 0 runs the task at once on the timer thread, so last-known results arrive off
		// the main thread.
		timer.schedule(new GetLastLocation(), 0);
	
		return true;
	}

	/**
	 * Removes the update requests and ends the timer, once the owner is done with the location.
	 */
	public void unregisterLocationProviders() {
		if (timer != null) timer.cancel();
		lm.removeUpdates(locationListenerGps);
		lm.removeUpdates(locationListenerNetwork);
	}

	private LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d("onLocationChanged from gps provider");
			
			// Cancelling only stops a task that has not run yet. The listener stays registered until
			// unregisterLocationProviders, so gotLocation keeps firing on every update.
			timer.cancel();
			locationResult.gotLocation(location, false);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d("onLocationChanged from network provider");

			timer.cancel();
			locationResult.gotLocation(location, false);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			Location net_loc = null;
			Location gps_loc = null;

			if (gps_enabled) {
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (network_enabled) {
				net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			//if there are both values use the latest one
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime()>net_loc.getTime())
					locationResult.gotLocation(gps_loc, true);
				else
					locationResult.gotLocation(net_loc, true);
				return;
			}
			
			if (gps_loc!=null) {
				locationResult.gotLocation(gps_loc, true);
				return;
			}
			
			if (net_loc!=null) {
				locationResult.gotLocation(net_loc, true);
				return;
			}
		}
	}
	
	/**
	 * lm is set only by registerLocationProviders and must not be called before it.
	 */
	public boolean isAnyProviderEnabled() {
		return (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}
	
	/**
	 * The flag is only stored and returned here.
	 */
	public void disableFollowLocationProviders() {
		followLocationProviders = false;
	}

	public void enableFollowLocationProviders() {
		followLocationProviders = true;
	}
	
	public boolean isFollowLocationProviders() {
		return followLocationProviders;
	}

}
