// Plain stand-in for the Skobbler map SDK interface SKMapSurfaceListener (the real renderer can't
// run here). Of its callbacks only onSurfaceCreated is ever called, by SKMapViewHolder.
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener {
	void onActionPan();

	void onActionZoom();

	void onAnnotationSelected(SKAnnotation annotation);

	void onBoundingBoxImageRendered(int i);

	void onCompassSelected();

	void onCurrentPositionSelected();

	void onCustomPOISelected(SKMapCustomPOI poi);

	void onDoubleTap(SKScreenPoint point);

	void onGLInitializationError(String message);

	void onInternationalisationCalled(int result);

	void onInternetConnectionNeeded();

	void onLongPress(SKScreenPoint point);

	void onMapActionDown(SKScreenPoint point);

	void onMapActionUp(SKScreenPoint point);

	void onMapPOISelected(SKMapPOI poi);

	void onMapRegionChangeEnded(SKCoordinateRegion region);

	void onMapRegionChangeStarted(SKCoordinateRegion region);

	void onMapRegionChanged(SKCoordinateRegion region);

	void onObjectSelected(int id);

	void onPOIClusterSelected(SKPOICluster cluster);

	void onRotateMap();

	void onScreenshotReady(Bitmap bitmap);

	void onSingleTap(SKScreenPoint point);

	void onSurfaceCreated(SKMapViewHolder holder);
}
