package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Stand-in for Google's APK expansion downloader library, which no registry serves: starts the
 * download service when the main expansion file is missing, and passes the service's state
 * messages to a client.
 */
public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static IStub CreateStub(final IDownloaderClient aClient, final Class<?> aServiceClass) {
		return new IStub() {
			private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message aMessage) {
					if (aMessage.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						aClient.onDownloadStateChanged(aMessage.arg1);
					}
				}
			});

			private final ServiceConnection m_connection = new ServiceConnection() {
				public void onServiceConnected(ComponentName aName, IBinder aService) {
					aClient.onServiceConnected(new Messenger(aService));
				}

				public void onServiceDisconnected(ComponentName aName) {
				}
			};

			public Messenger getMessenger() {
				return m_messenger;
			}

			// Without BIND_AUTO_CREATE, the connection comes once the service has been started.
			public void connect(Context c) {
				c.bindService(new Intent(c, aServiceClass), m_connection, 0);
			}

			public void disconnect(Context c) {
				c.unbindService(m_connection);
			}
		};
	}

	/**
	 * The download notification would open aNotificationClient; no download gets that far here.
	 */
	public static int startDownloadServiceIfRequired(Context aContext, PendingIntent aNotificationClient, Class<?> aServiceClass)
			throws PackageManager.NameNotFoundException {
		int versionCode = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
		String fileName = Helpers.getExpansionAPKFileName(aContext, true, versionCode);
		if (new File(Helpers.generateSaveFileName(aContext, fileName)).exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		aContext.startService(new Intent(aContext, aServiceClass));
		return DOWNLOAD_REQUIRED;
	}
}
