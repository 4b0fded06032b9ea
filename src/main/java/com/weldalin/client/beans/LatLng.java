/*
 * Holds a latitude and longitude; toString gives "44.4221,26.1088" for those degrees, with no
 * space.
 */
package com.weldalin.client.beans;

/**
 * A map point in degrees.
 */
public class LatLng {
	public double latitude;
	public double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
