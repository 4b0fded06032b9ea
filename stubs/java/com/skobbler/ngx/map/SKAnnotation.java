// Plain stand-in for the Skobbler map SDK class SKAnnotation (the real renderer can't run here).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {
	final int uniqueId;
	private SKCoordinate location;
	private int minimumZoomLevel;
	private SKAnnotationView annotationView;

	public SKAnnotation(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setLocation(SKCoordinate location) {
		this.location = location;
	}

	public SKCoordinate getLocation() {
		return location;
	}

	public void setMininumZoomLevel(int level) {
		minimumZoomLevel = level;
	}

	public void setAnnotationView(SKAnnotationView annotationView) {
		this.annotationView = annotationView;
	}
}
