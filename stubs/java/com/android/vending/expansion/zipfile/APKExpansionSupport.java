package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's APK expansion zip-file library, which no registry serves.
 */
public class APKExpansionSupport {
	/**
	 * Opens those of the main and patch expansion files that exist; a version of 0 names none.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context aContext, int aMainVersion, int aPatchVersion) throws IOException {
		List<String> files = new ArrayList<String>();
		int[] versions = { aMainVersion, aPatchVersion };
		for (int i = 0; i < versions.length; ++i) {
			String name = Helpers.generateSaveFileName(aContext, Helpers.getExpansionAPKFileName(aContext, i == 0, versions[i]));
			if (versions[i] > 0 && new File(name).exists()) {
				files.add(name);
			}
		}
		return new ZipResourceFile(files);
	}
}
