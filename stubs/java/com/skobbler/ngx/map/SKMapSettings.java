// Plain stand-in for the Skobbler map SDK class SKMapSettings (the real renderer can't run here):
// it only stores the settings.
package com.skobbler.ngx.map;

public class SKMapSettings {

	/**
	 * This stub's follower mode enum has only NONE, while the Skobbler SDK's also has modes that
	 * follow the current position.
	 */
	public enum SKMapFollowerMode {
		NONE
	}

	private boolean rotation, zooming, panning, inertiaRotating, inertiaZooming, inertiaPanning;
	private boolean houseNumbersShown, currentPositionShown;
	private SKMapFollowerMode followerMode = SKMapFollowerMode.NONE;

	public void setMapRotationEnabled(boolean enabled) { rotation = enabled; }
	public void setMapZoomingEnabled(boolean enabled) { zooming = enabled; }
	public void setMapPanningEnabled(boolean enabled) { panning = enabled; }
	public void setInertiaRotatingEnabled(boolean enabled) { inertiaRotating = enabled; }
	public void setInertiaZoomingEnabled(boolean enabled) { inertiaZooming = enabled; }
	public void setInertiaPanningEnabled(boolean enabled) { inertiaPanning = enabled; }
	public void setFollowerMode(SKMapFollowerMode mode) { followerMode = mode; }
	public void setHouseNumbersShown(boolean shown) { houseNumbersShown = shown; }
	public void setCurrentPositionShown(boolean shown) { currentPositionShown = shown; }
}
