// Plain stand-in for the Google Maps Android API interface OnMapReadyCallback (the real renderer
// can't run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
