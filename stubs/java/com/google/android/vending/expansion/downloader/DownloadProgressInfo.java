package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for Google's APK expansion downloader library, which no registry serves: how much of
 * the download has arrived, in bytes.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long aOverallTotal, long aOverallProgress) {
		mOverallTotal = aOverallTotal;
		mOverallProgress = aOverallProgress;
	}
}
