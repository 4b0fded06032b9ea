// Plain stand-in for the Google Maps Android API class GoogleMap (the real renderer can't run
// here): it keeps its camera, markers and settings; animations finish at once; a drag on its view
// pans the camera.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	/**
	 * Only onFinish is declared; the real interface also declares onCancel.
	 */
	public interface CancelableCallback {
		void onFinish();
	}

	/** The map's view, set by SupportMapFragment; its size gives the projection. */
	View view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private boolean myLocationEnabled;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		camera = update.apply(camera);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The flag is only stored; the real map throws SecurityException when location permission is
	 * missing.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The content follows the finger: the new target is what lay under centre - (dx, dy). */
	void panBy(float dx, float dy) {
		Projection projection = getProjection();
		LatLng target = projection.at(view.getWidth() / 2 - dx, view.getHeight() / 2 - dy);
		camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
	}
}
