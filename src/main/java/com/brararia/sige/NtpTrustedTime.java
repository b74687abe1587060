package com.brararia.sige;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

/**
 * Lazily created singleton holding one NTP result. GetNTPAsynctask writes the cache fields
 * directly.
 */
public class NtpTrustedTime {
	private static final boolean LOGD = false;
	private static final String TAG = "NtpTrustedTime";
	private static NtpTrustedTime sSingleton;

	boolean mRequestInProcess = false;
	boolean mHasCache = false;
	long mCachedNtpTime = 0;
	long mCachedNtpElapsedRealtime = 0;
	long mCachedNtpCertainty;
	private CommonActivity m_activity;
	/**
	 * The cached time is treated as stale after 1000*60*60 = 3,600,000 ms, which is one hour.
	 */
	private long max_age = 1000*60*60;

	private NtpTrustedTime(String server, long timeout, CommonActivity activity) {
		if (LOGD) Log.d(TAG, "creating NtpTrustedTime using " + server);
		mServer = server;
		mTimeout = timeout;
		m_activity = activity;
	}

	/**
	 * Only the first call's context and activity are used. Later calls return the same instance.
	 */
	public static synchronized NtpTrustedTime getInstance(Context context, CommonActivity activity) {
		if (sSingleton == null) {
			final Resources res = context.getResources();

			final String defaultServer = "pool.ntp.org";
			final long defaultTimeout = 30 * 1000;

			// server and timeout come from the platform's own config resources
			// A platform without config_ntpServer (id 0) uses the default server.
			final int serverId = Resources.getSystem().getIdentifier("config_ntpServer", "string", "android");
			final String configServer = serverId == 0 ? null : res.getString(serverId);
			final String serverName = configServer == null ? defaultServer : configServer;
			final long configTimeout = res.getInteger(Resources.getSystem()
					.getIdentifier("config_ntpTimeout", "integer", "android"));
			// A missing or non-positive configured timeout falls back to 30,000 ms.
			final long timeout = configTimeout <= 0 ? defaultTimeout : configTimeout;

			sSingleton = new NtpTrustedTime(serverName, timeout, activity);
		}
		return sSingleton;
	}

	final String mServer;
	final long mTimeout;

	/**
	 * With a fresh cache, returns the NTP time plus the time elapsed since it was taken. Example:
	 * NTP time T taken 5,000 ms ago returns T + 5,000. Otherwise it starts a refresh unless one is
	 * running and returns the raw cached time, which is 0 before any success.
	 */
	public long currentTimeMillis() {

		long age = getCacheAge();
		if (!mHasCache || age > max_age) {
			if (!mRequestInProcess)
				forceRefresh();
			age = mCachedNtpTime;
		}
		else {
			age = age + mCachedNtpTime;
		}

		if (LOGD) {
			Log.d(TAG, "currentTimeMillis() cached age=" + age);
		}

		return age;
	}

	/**
	 * Starts an asynchronous NTP request on the UI thread.
	 *
	 * @return false if no server is configured
	 */
	public boolean forceRefresh() {

		if (mServer == null) {
			if (LOGD) Log.d(TAG, "forceRefresh() but no server configured");
			return false;
		}

		// Set before posting, so repeated reads don't queue more tasks. GetNTPAsynctask clears it
		// on both outcomes.
		mRequestInProcess = true;
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				new GetNTPAsynctask(NtpTrustedTime.this).execute();
			}
		});
		return true;

	}

	/**
	 * Returns how long ago in milliseconds we last calculated the device time,
	 * or {@link Long#MAX_VALUE} if never.
	 */
	public long getCacheAge() {
		if (mHasCache) {
			return SystemClock.elapsedRealtime() - mCachedNtpElapsedRealtime;
		} else {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Returns the certainty of the cached NTP time (half the round trip time).
	 *
	 * @return certainty in milliseconds or {@link Long#MAX_VALUE}
	 *         if there is no cached time.
	 */
	public long getCacheCertainty() {
		if (mHasCache) {
			return mCachedNtpCertainty;
		} else {
			return Long.MAX_VALUE;
		}
	}

	public long getCachedNtpTime() {
		return mCachedNtpTime;
	}

	public long getCachedNtpTimeReference() {
		return mCachedNtpElapsedRealtime;
	}

	public boolean hasCache() {
		return mHasCache;
	}

}
