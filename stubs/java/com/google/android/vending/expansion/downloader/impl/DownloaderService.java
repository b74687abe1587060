package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's APK expansion downloader service, which no registry serves. Before any
 * download it asks the licensing server, which can't be had: its stand-in below refuses every app,
 * so each start ends in STATE_FAILED_UNLICENSED and nothing is downloaded.
 */
public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";
	private final List<Messenger> m_clients = new ArrayList<Messenger>();
	private int m_state = 0;

	private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message aMessage) {
			switch (aMessage.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				m_clients.add(aMessage.replyTo);
				if (m_state != 0) {
					sendState(aMessage.replyTo);
				}
				break;
			case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
				// No download runs to use another network, so the flags are only logged.
				Log.i(TAG, "Download flags " + aMessage.arg1);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				Log.i(TAG, "Continue requested");
				startDownload();
				break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent aIntent) {
		return m_messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		startDownload();
		return START_NOT_STICKY;
	}

	private void startDownload() {
		if (!isLicensed(getPublicKey(), getSALT())) {
			m_state = IDownloaderClient.STATE_FAILED_UNLICENSED;
			for (Messenger client : new ArrayList<Messenger>(m_clients)) {
				sendState(client);
			}
			stopSelf();
		}
	}

	/**
	 * Stand-in for the licensing server, which can't be had: it refuses every app, whatever its key
	 * and salt.
	 */
	private boolean isLicensed(String aPublicKey, byte[] aSalt) {
		Log.w(TAG, "Licensing server refused the app");
		return false;
	}

	private void sendState(Messenger aClient) {
		try {
			aClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, m_state, 0));
		} catch (RemoteException e) {
			m_clients.remove(aClient);
		}
	}
}
