// Plain stand-in for the Skobbler map SDK class SKMapViewHolder (the real renderer can't run
// here): the layout's map container. It holds one SKMapSurfaceView and, the first time it is
// attached to a window or resumed with a listener set, posts onSurfaceCreated to the main thread.
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {
	private final SKMapSurfaceView mapSurfaceView;
	private SKMapSurfaceListener listener;
	private boolean surfaceReported;

	public SKMapViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapSurfaceView = new SKMapSurfaceView(context);
		addView(mapSurfaceView);
	}

	public void setMapSurfaceListener(SKMapSurfaceListener listener) {
		this.listener = listener;
	}

	public SKMapSurfaceView getMapSurfaceView() {
		return mapSurfaceView;
	}

	public void onResume() {
		reportSurface();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reportSurface();
	}

	private void reportSurface() {
		if (surfaceReported || listener == null) {
			return;
		}
		surfaceReported = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSurfaceCreated(SKMapViewHolder.this);
			}
		});
	}
}
