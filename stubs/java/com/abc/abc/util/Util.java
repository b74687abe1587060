package com.abc.abc.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Replacement for the launcher's push helper library, which no registry serves.
 */
public class Util {
	/**
	 * True when the package is installed.
	 */
	public static boolean checkApkExist(Context aContext, String aPackageName) {
		try {
			aContext.getPackageManager().getApplicationInfo(aPackageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
