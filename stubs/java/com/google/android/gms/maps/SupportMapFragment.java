// Plain stand-in for the Google Maps Android API class SupportMapFragment (the real renderer can't
// run here): its view is a plain FrameLayout whose one-finger drags pan the map's camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new MapLayout(inflater.getContext(), map);
		if (!waiting.isEmpty()) {
			final List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(waiting);
			waiting.clear();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (OnMapReadyCallback callback : ready) {
						callback.onMapReady(map);
					}
				}
			});
		}
		return map.view;
	}

	/**
	 * Never calls back at once, as the real one: posts to the main thread when the map's view
	 * exists, otherwise once onCreateView has made it.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		// There is no thread check; the real getMapAsync throws IllegalStateException off the main
		// thread.
		if (map.view != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onMapReady(map);
				}
			});
		} else {
			waiting.add(callback);
		}
	}

	private static class MapLayout extends FrameLayout {
		private final GoogleMap map;
		private float lastX, lastY;

		MapLayout(Context context, GoogleMap map) {
			super(context);
			this.map = map;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getActionMasked();
			// Only the first pointer is tracked and pinches never zoom, unlike on the real map.
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
				map.panBy(event.getX() - lastX, event.getY() - lastY);
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
