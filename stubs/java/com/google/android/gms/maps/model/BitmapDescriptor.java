// Plain stand-in for the Google Maps Android API class BitmapDescriptor (the real renderer can't
// run here): it only names a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
