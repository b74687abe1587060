package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

/**
 * Stand-in for Google's APK expansion downloader library, which no registry serves: where an
 * expansion file lives, <external storage>/Android/obb/<package>/.
 */
public class Helpers {
	public static String getExpansionAPKFileName(Context aContext, boolean aMain, int aVersionCode) {
		return (aMain ? "main." : "patch.") + aVersionCode + "." + aContext.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context aContext, String aFileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + aContext.getPackageName() + "/" + aFileName;
	}
}
