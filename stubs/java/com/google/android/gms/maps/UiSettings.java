// Plain stand-in for the Google Maps Android API class UiSettings (the real renderer can't run
// here): it only stores the flags.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControls, zoomGestures, compass, myLocationButton, scrollGestures, tiltGestures;

	public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
	public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
	public void setCompassEnabled(boolean enabled) { compass = enabled; }
	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
	/**
	 * The flag is never read, so drags still pan this map; the real one stops panning.
	 */
	public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
	public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
