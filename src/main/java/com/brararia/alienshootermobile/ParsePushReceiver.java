/*
 * Configures the shared push receiver for this app. It reacts only to Parse's receive action,
 * opens the launcher activity from its notifications, titles them with the app's label, and uses
 * one of the app's drawables as the icon.
 */
package com.brararia.alienshootermobile;

import android.content.Context;

import com.brararia.alienshootermobilemod.R;
import com.brararia.sige.PushBroadcastReceiver;
import com.torraren.MainActivity;

/**
 * Turns Parse's push broadcasts into notifications that open the launcher.
 */
public class ParsePushReceiver extends PushBroadcastReceiver {
	@Override
	protected String getAction() {
		return "com.parse.push.intent.RECEIVE";
	}

	@Override
	protected Class<?> getActivityClass() {
		return MainActivity.class;
	}

	@Override
	protected String getApplicationTitle(Context aContext) {
		// The label is loaded through the package manager from the app's manifest entry.
		return aContext.getApplicationInfo().loadLabel(aContext.getPackageManager()).toString();
	}

	@Override
	protected int getNotificationIcon() {
		return R.drawable.bzbackground1;
	}
}
