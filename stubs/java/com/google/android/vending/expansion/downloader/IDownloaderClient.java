package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for Google's APK expansion downloader library, which no registry serves: what the
 * download service tells its clients.
 */
public interface IDownloaderClient {
	/** The licensing server refused the app, so nothing can be downloaded. */
	int STATE_FAILED_UNLICENSED = 15;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
