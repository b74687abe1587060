package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push service's client library, which no registry serves. It reaches no push
 * service: it logs what the app hands it.
 */
public class PushManager {
	private static final String TAG = "PushManager";
	private static final PushManager s_instance = new PushManager();

	public static PushManager getInstance() {
		return s_instance;
	}

	public void initialize(Context aContext) {
		Log.i(TAG, "initialize " + aContext.getPackageName());
	}

	public boolean sendFeedbackMessage(Context aContext, String aTaskId, String aMessageId, int aActionId) {
		Log.i(TAG, "feedback " + aTaskId + " " + aMessageId + " " + aActionId);
		return true;
	}
}
