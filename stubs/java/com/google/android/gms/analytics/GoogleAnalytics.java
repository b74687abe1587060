package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics, an outside service whose library no registry here serves. It
 * sends nothing: trackers log their hits.
 */
public class GoogleAnalytics {
	static final String TAG = "Analytics";
	private static final GoogleAnalytics s_instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context aContext) {
		return s_instance;
	}

	public Tracker newTracker(String aTrackingId) {
		return new Tracker(aTrackingId);
	}

	public void reportActivityStart(Activity aActivity) {
		Log.i(TAG, "start " + aActivity.getClass().getName());
	}

	public void reportActivityStop(Activity aActivity) {
		Log.i(TAG, "stop " + aActivity.getClass().getName());
	}
}
