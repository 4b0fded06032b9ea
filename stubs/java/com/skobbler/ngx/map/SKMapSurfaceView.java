// Plain stand-in for the Skobbler map SDK class SKMapSurfaceView (the real renderer can't run
// here): a plain view that keeps the map centre, the zoom and the annotations by id; moves and
// fits happen at once.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.HashMap;
import java.util.Map;

public class SKMapSurfaceView extends View {
	private final SKMapSettings mapSettings = new SKMapSettings();
	private final Map<Integer, SKAnnotation> annotations = new HashMap<Integer, SKAnnotation>();
	private SKCoordinate center = new SKCoordinate(0, 0);
	private float zoom = 5;

	SKMapSurfaceView(Context context) {
		super(context);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public SKMapSettings getMapSettings() {
		return mapSettings;
	}

	public float getZoomLevel() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void centerMapOnPositionSmooth(SKCoordinate position, int durationMillis) {
		center = position;
	}

	/** Centres the box; the zoom is kept. */
	public void fitBoundingBox(SKBoundingBox box, int horizontalPadding, int verticalPadding) {
		// The paddings are ignored, whereas the real view also zooms so the box fits.
		center = new SKCoordinate((box.leftLongitude + box.rightLongitude) / 2,
				(box.topLatitude + box.bottomLatitude) / 2);
	}

	/** An annotation added again under the same id replaces the one kept. */
	public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
		annotations.put(annotation.uniqueId, annotation);
	}
}
