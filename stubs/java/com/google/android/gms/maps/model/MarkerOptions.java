// Plain stand-in for the Google Maps Android API class MarkerOptions (the real renderer can't run
// here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }
	public MarkerOptions title(String title) { this.title = title; return this; }
	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
}
