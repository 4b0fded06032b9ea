/*
 * Prepares the map library: it copies bundled asset folders to disk and initializes the library
 * with the paths the application object holds.
 */
package com.weldalin.client.skobbler;

import android.content.Context;
import android.content.res.AssetManager;

import com.skobbler.ngx.SKMaps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Initializes the map library with the paths the application keeps.
	 */
	public static void initializeLibrary(Context context) {
		// Throws ClassCastException unless the application class is CallTaxiSkobblerApplication;
		// null paths are passed on as they are.
		CallTaxiSkobblerApplication app = (CallTaxiSkobblerApplication) context.getApplicationContext();
		SKMaps.getInstance().initializeSKMaps(context, app.getMapResourcesDirPath(), app.getMapCreatorFilePath());
	}

	/**
	 * Copies every file under assetDir (sub folders included) into targetDir.
	 */
	public static void copyAssetsToFolder(AssetManager assetManager, String assetDir, String targetDir) throws IOException {
		for (String name : assetManager.list(assetDir)) {
			// An asset name that lists children is a folder and is copied recursively, so folder
			// "b" under assetDir goes to targetDir + "/b". Any other name is copied as a file.
			String[] children = assetManager.list(assetDir + "/" + name);
			if (children != null && children.length > 0) {
				copyAssetsToFolder(assetManager, assetDir + "/" + name, targetDir + "/" + name);
			} else {
				copyAsset(assetManager, assetDir, targetDir, name);
			}
		}
	}

	public static void copyAsset(AssetManager assetManager, String assetDir, String targetDir, String fileName) throws IOException {
		// Creates the target folder if needed, then overwrites any file of that name, copying 8 KB
		// at a time until read returns -1.
		new File(targetDir).mkdirs();
		InputStream in = assetManager.open(assetDir + "/" + fileName);
		OutputStream out = new FileOutputStream(new File(targetDir, fileName));
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
