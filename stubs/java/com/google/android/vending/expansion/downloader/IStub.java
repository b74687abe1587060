package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for Google's APK expansion downloader library, which no registry serves: a client's
 * connection to the download service.
 */
public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
