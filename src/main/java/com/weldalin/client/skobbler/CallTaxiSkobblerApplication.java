/*
 * Keeps the two on-disk paths the map library needs for the whole process. Both stay null until
 * they are set, and Utils.initializeLibrary reads them, so the setters must run first.
 */
package com.weldalin.client.skobbler;

import com.weldalin.client.CallTaxiApplication;

/**
 * The application: keeps where the map resources and the map creator file are on disk.
 */
public class CallTaxiSkobblerApplication extends CallTaxiApplication {
	private String mapResourcesDirPath;
	private String mapCreatorFilePath;

	public String getMapResourcesDirPath() {
		return mapResourcesDirPath;
	}

	public void setMapResourcesDirPath(String mapResourcesDirPath) {
		this.mapResourcesDirPath = mapResourcesDirPath;
	}

	public String getMapCreatorFilePath() {
		return mapCreatorFilePath;
	}

	public void setMapCreatorFilePath(String mapCreatorFilePath) {
		this.mapCreatorFilePath = mapCreatorFilePath;
	}
}
