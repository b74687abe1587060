package com.abc.abc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the launcher's push helper library, which no registry serves. It takes the push
 * service's message broadcast: "taskid", "messageid" and a JSON "payload" with title, content, url
 * and subtype, and hands them to every listener in ListenerManager.
 */
public class PushDemoReceiver extends BroadcastReceiver {
	private static final String TAG = "PushDemoReceiver";

	public interface NotificationListener {
		void onNotificationReceive(String title, String content, String url, String subtype, PushModel pushModel);
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		String payload = aIntent.getStringExtra("payload");
		if (payload == null || payload.isEmpty()) {
			Log.w(TAG, "Empty push payload");
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject(payload);
		} catch (JSONException e) {
			Log.w(TAG, "Malformed push payload: " + e.getMessage());
			return;
		}
		PushModel model = new PushModel(aIntent.getStringExtra("taskid"), aIntent.getStringExtra("messageid"));
		for (NotificationListener listener : ListenerManager.notificationListener) {
			listener.onNotificationReceive(json.optString("title"), json.optString("content"), json.optString("url"), json.optString("subtype"), model);
		}
	}
}
