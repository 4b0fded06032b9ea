// Plain stand-in for the Skobbler map SDK class SKVersioningManager (the real renderer can't run
// here): it only keeps the listener; no map versions are ever looked up.
package com.skobbler.ngx.versioning;

public class SKVersioningManager {
	private static final SKVersioningManager instance = new SKVersioningManager();
	private SKMapUpdateListener mapUpdateListener;

	public static SKVersioningManager getInstance() {
		return instance;
	}

	public void setMapUpdateListener(SKMapUpdateListener listener) {
		mapUpdateListener = listener;
	}
}
