// Plain stand-in for the Google Maps Android API class CameraUpdate (the real renderer can't run
// here): a new camera position, or bounds whose centre becomes the target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		this.position = position;
		this.bounds = bounds;
	}

	CameraPosition apply(CameraPosition current) {
		if (position != null) {
			return position;
		}
		LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		// Zoom, tilt and bearing are kept here, whereas the real bounds update zooms so the bounds
		// fit.
		return new CameraPosition(centre, current.zoom, current.tilt, current.bearing);
	}
}
