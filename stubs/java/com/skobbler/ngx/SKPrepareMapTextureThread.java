// Plain stand-in for the Skobbler map SDK class SKPrepareMapTextureThread (the real renderer can't
// run here): it creates the map resources directory and reports to its listener from this thread.
package com.skobbler.ngx;

import android.content.Context;

import java.io.File;

public class SKPrepareMapTextureThread extends Thread {
	private final String mapResourcesDirPath;
	private final SKPrepareMapTextureListener listener;

	/**
	 * The zip name is ignored, so nothing is unpacked into the directory.
	 */
	public SKPrepareMapTextureThread(Context context, String mapResourcesDirPath, String zipName,
			SKPrepareMapTextureListener listener) {
		this.mapResourcesDirPath = mapResourcesDirPath;
		this.listener = listener;
	}

	@Override
	public void run() {
		File dir = new File(mapResourcesDirPath);
		listener.onMapTexturesPrepared(dir.isDirectory() || dir.mkdirs());
	}
}
