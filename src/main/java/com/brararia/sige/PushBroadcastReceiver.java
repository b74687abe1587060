/*
 * Turns an incoming push broadcast into a status-bar notification that opens a chosen activity.
 * onReceive checks the intent's action against getAction(), parses the JSON string in the
 * "com.parse.Data" extra and hands it to createNotification. Subclasses supply the action, the
 * target activity, a fallback title and the icon through the four abstract methods.
 */
package com.brararia.sige;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PushBroadcastReceiver";
	
	/**
	 * Does nothing when the data is null or its "message" is missing or empty, so a payload with
	 * only a title never posts anything.
	 */
	protected void createNotification(Context aContext, JSONObject aPushData) {
		if (aPushData != null) {
			NotificationManager notificationManager = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// A payload without "title" falls back to the subclass's application title;
			// "unique_id" defaults to 0.
			String title = aPushData.optString("title", getApplicationTitle(aContext));
			String message = aPushData.optString("message", "");
			int uniqueId = aPushData.optInt("unique_id", 0);
			if (!message.equals("")) {
				Intent intent = new Intent(aContext, getActivityClass());
				// NEW_TASK lets the intent start from outside an activity, and SINGLE_TOP with
				// CLEAR_TOP reuse a running instance of the activity instead of stacking a new
				// one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // The same unique_id is the request code here and the notification id below, so
			    // two payloads with unique_id 7 share one entry and the second replaces the first,
			    // while ids 7 and 8 show two.
			    PendingIntent pendingIntent = PendingIntent.getActivity(aContext, uniqueId, intent, 0);
			    
			    NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext);
			    builder.setContentIntent(pendingIntent)
			           .setContentTitle(title)
			           .setContentText(message)
			           .setAutoCancel(true)
			           .setWhen(System.currentTimeMillis())
			           .setSmallIcon(getNotificationIcon())
			           .setTicker(message);

				Notification notification = builder.build();
				notificationManager.notify(uniqueId, notification);
			}
		}
	}
	
	protected abstract String getAction();
	protected abstract Class<?> getActivityClass();	
	protected abstract String getApplicationTitle(Context aContext);
	protected abstract int getNotificationIcon();
	
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		try {
			// Other actions are only logged; a matching action with a malformed JSON string ends
			// in the catch below and shows nothing.
			if (getAction().equals(aIntent.getAction())) {
			    JSONObject data = new JSONObject(aIntent.getExtras().getString("com.parse.Data"));
			    createNotification(aContext, data);
			} else {
				Log.w(TAG, "Skipped unhandled action: " + aIntent.getAction());
			}
		} catch (JSONException e) {
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}	
}
