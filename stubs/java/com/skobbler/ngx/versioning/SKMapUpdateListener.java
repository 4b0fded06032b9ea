// Plain stand-in for the Skobbler map SDK interface SKMapUpdateListener (the real renderer can't
// run here).
package com.skobbler.ngx.versioning;

public interface SKMapUpdateListener {
	void onMapVersionSet(int newVersion);

	void onNewVersionDetected(int newVersion);

	void onNoNewVersionDetected();

	void onVersionFileDownloadTimeout();
}
