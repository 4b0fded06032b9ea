// Plain stand-in for the Skobbler map SDK class SKCoordinate (the real renderer can't run here).
// The constructor takes the longitude first.
package com.skobbler.ngx;

public class SKCoordinate {
	private final double longitude;
	private final double latitude;

	public SKCoordinate(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
