package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics, an outside service whose library no registry here serves: send
 * logs each hit with its tracker's id. It collects nothing by itself, so the enable calls change
 * nothing.
 */
public class Tracker {
	private final String m_id;

	Tracker(String aId) {
		m_id = aId;
	}

	public void enableAutoActivityTracking(boolean aEnabled) {
	}

	public void enableExceptionReporting(boolean aEnabled) {
	}

	public void enableAdvertisingIdCollection(boolean aEnabled) {
	}

	public void send(Map<String, String> aParams) {
		Log.i(GoogleAnalytics.TAG, m_id + " " + aParams);
	}
}
