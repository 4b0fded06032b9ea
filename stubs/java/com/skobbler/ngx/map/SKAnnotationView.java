// Plain stand-in for the Skobbler map SDK class SKAnnotationView (the real renderer can't run
// here).
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
	private View view;

	public void setView(View view) {
		this.view = view;
	}
}
