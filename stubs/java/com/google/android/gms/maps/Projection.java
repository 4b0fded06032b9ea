// Plain stand-in for the Google Maps Android API class Projection (the real renderer can't run
// here): the view's centre is the camera target, and a pixel spans 360 / (256 * 2^zoom) degrees
// of longitude (times cos(latitude) for latitude).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public LatLng fromScreenLocation(Point point) {
		return at(point.x, point.y);
	}

	/**
	 * Tilt and bearing are ignored, unlike in the real projection.
	 */
	LatLng at(float x, float y) {
		LatLng t = camera.target;
		double degreesPerPixel = 360.0 / (256 * Math.pow(2, camera.zoom));
		return new LatLng(t.latitude - (y - height / 2) * degreesPerPixel * Math.cos(Math.toRadians(t.latitude)),
				t.longitude + (x - width / 2) * degreesPerPixel);
	}
}
