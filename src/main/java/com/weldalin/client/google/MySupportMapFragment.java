/*
 * Wraps the map view in a touch-watching FrameLayout so the fragment can tell when a one-finger
 * drag ends, and at that point reports the map position under the view's center. onCreateView puts
 * the map view inside the wrapper and returns the wrapper, so the wrapper's dispatchTouchEvent
 * sees every touch before the map does. The wrapper gets the GoogleMap asynchronously and tracks
 * the gesture in _mode. On a drag release it turns off location following, projects the center
 * pixel to a LatLng and passes it to the one registered LocReceiver.
 */
package com.weldalin.client.google;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.Log;

public class MySupportMapFragment extends SupportMapFragment {

	/**
	 * Callback the wrapper calls with the map coordinate under the view's center each time a
	 * one-finger drag ends.
	 */
	public static abstract class LocReceiver {
		public abstract void gotNewLocation(LatLng location);
	}

	/**
	 * Holds the superclass's map view; getView returns this rather than the wrapper that
	 * onCreateView hands to the framework.
	 */
	public View mOriginalContentView = null;
	public TouchableWrapper mTouchView = null;
	private LocReceiver locReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("onCreateView");
		mOriginalContentView = super.onCreateView(inflater, container,
				savedInstanceState);
		// The wrapper becomes the fragment's root view, so all touch events reach it before the
		// map view nested inside.
		mTouchView = new TouchableWrapper(getActivity());

		mTouchView.addView(mOriginalContentView); // add the map view to our wrapper
		getMapAsync(mTouchView); // so that the map is there by the first drag

		return mTouchView;
	}

	@Override
	public View getView() {
		return mOriginalContentView;
	}

	/**
	 * Only one receiver is kept: a later call replaces the earlier one, and null stops the drag
	 * reports.
	 */
	public void registerLocReceiver(LocReceiver receiver) {
		this.locReceiver = receiver;
	}
	
	class TouchableWrapper extends FrameLayout implements Constants, OnMapReadyCallback {

		private GoogleMap map;

		public TouchableWrapper(Context context) {
			super(context);
		}

		/**
		 * ACTION_DOWN sets DRAG. A second finger landing more than 5 px away sets ZOOM. Lifting
		 * any secondary finger sets NONE. A report is sent only when the final finger lifts while
		 * the mode is still DRAG, so pinches are never reported.
		 */
		private static final int NONE = 0;
		private static final int DRAG = 1;
		private static final int ZOOM = 2;
		private int _mode = NONE;

		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// MotionEvent reports input details from the touch screen
			// and other input controls.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				Log.d("ACTION_DOWN");
				_mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d("ACTION_POINTER_DOWN");
				// Distance in pixels between the first two pointers: fingers at (100,100) and
				// (103,104) are exactly 5 apart, which is not greater than 5, so the mode stays
				// DRAG.
				float minSpacing = 5;
				if (spacing(event) > minSpacing) {
					_mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Log.d("ACTION_POINTER_UP");
				_mode = NONE;
				break;
			case MotionEvent.ACTION_UP:
				Log.d("ACTION_UP");
				if (_mode == DRAG) {
					Log.d("DRAG mode");
					if (SplashActivity.myLocation != null) {
						SplashActivity.myLocation.disableFollowLocationProviders();
					}

					// Center of the wrapper in its own coordinates; for example a 1080x1920 view
					// gives (540,960).
					int x = getWidth() / 2;
					int y = getHeight() / 2;
					Log.d("screen coords: x ="+ x + ", y = " + y + " "+getWidth() + ", " + getHeight());
					// Asks for the map again on every release, but the callback fills map later.
					// Until it has arrived, releases produce no report.
					getMapAsync(this);
					// the map is delivered asynchronously and may not be ready yet
					if (map != null) {
						com.google.android.gms.maps.model.LatLng p = map
								.getProjection().fromScreenLocation(new Point(x, y));

						Log.d("p : lat =" + p.latitude + ", lon = " + p.longitude); 

						if (locReceiver!= null) {
							locReceiver.gotNewLocation(new LatLng(p.latitude,p.longitude));
						}
					}
				}
				break;
			}
			// Every event is still passed on unchanged, so the map keeps panning and zooming
			// normally; the wrapper only observes.
			return super.dispatchTouchEvent(event);
		}

		/**
		 * Determine the space between the first two fingers
		 */
		private float spacing(MotionEvent event) {
			// Only called on ACTION_POINTER_DOWN, where pointer indices 0 and 1 both exist.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}
	}
}
