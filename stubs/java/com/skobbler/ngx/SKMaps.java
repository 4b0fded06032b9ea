// Plain stand-in for the Skobbler map SDK class SKMaps (the real renderer can't run here): it only
// keeps the paths given at initialization.
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
	private static final SKMaps instance = new SKMaps();
	private String mapResourcesDirPath;
	private String mapCreatorFilePath;

	public static SKMaps getInstance() {
		return instance;
	}

	public void initializeSKMaps(Context context, String mapResourcesDirPath, String mapCreatorFilePath) {
		this.mapResourcesDirPath = mapResourcesDirPath;
		this.mapCreatorFilePath = mapCreatorFilePath;
	}

	public void destroySKMaps() {
		mapResourcesDirPath = null;
		mapCreatorFilePath = null;
	}
}
