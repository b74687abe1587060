/*
 * Each request becomes a Message with its code in what and its int in arg1. A failed send is only
 * logged.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for Google's APK expansion downloader library, which no registry serves: sends a
 * client's requests to the download service's Messenger.
 */
public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;

	public static IDownloaderService CreateProxy(final Messenger aService) {
		return new IDownloaderService() {
			private void send(int aWhat, int aArg, Messenger aReplyTo) {
				Message message = Message.obtain(null, aWhat, aArg, 0);
				message.replyTo = aReplyTo;
				try {
					aService.send(message);
				} catch (RemoteException e) {
					Log.e("DownloaderService", "Download service is gone");
				}
			}

			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}
}
