/*
 * Robolectric tests drive MainActivity's first launch: unpacking the main expansion file, skipping
 * that when the obb directory exists, cleaning up when unZip fails, and starting the game. They
 * also broadcast push messages and check notification 110 and the ClickReceiver intent it opens,
 * or that nothing is posted. setUp resets static state that would otherwise carry over from one
 * test to the next.
 */
package com.torraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String OBB = "Android/obb/com.brararia.alienshootermobilemod";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The list is static and PushDemoReceiver hands each push to every entry in it, so entries
		// left by an earlier test would also get this test's pushes.
		ListenerManager.notificationListener.clear();
	}

	private MainActivity launch() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls up to 1000 times at 10 ms each, about ten seconds, running queued main-looper work
		// until the activity finishes. A timeout returns the activity unfinished, so callers check
		// isFinishing themselves.
		for (int i = 0; i < 1000 && !activity.isFinishing(); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private void push(String aPayload) {
		// The extras match what PushDemoReceiver reads: payload holds the JSON, and taskid and
		// messageid become its PushModel.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.MESSAGE").putExtra("taskid", "task").putExtra("messageid", "message").putExtra("payload", aPayload));
		// Idling delivers the broadcast, so the receivers and any notification have run before
		// push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunUnpacksTheExpansionFileAndStartsTheGame() throws Exception {
		MainActivity activity = launch();
		assertTrue(new File(Environment.getExternalStorageDirectory(), OBB + "/main.1.com.brararia.alienshootermobilemod.obb").length() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("com.brararia.common.ExtendNativeActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void presentObbDirectoryIsNotUnpackedAgain() throws Exception {
		File obb = new File(Environment.getExternalStorageDirectory(), OBB);
		assertTrue(obb.mkdirs());
		assertTrue(launch().isFinishing());
		// An empty directory shows that the launch finished without unpacking anything into it.
		assertEquals(0, obb.list().length);
	}

	@Test
	public void pushPostsNotificationThatOpensClickReceiver() throws Exception {
		launch();
		push("{\"url\":\"http://earlier.test/\"}");
		push("{\"title\":\"Title\",\"content\":\"Text\",\"url\":\"http://example.test/\",\"subtype\":\"box\"}");
		Notification notification = shadowOf(notifications).getNotification(110);
		assertEquals("Title", shadowOf(notification).getContentTitle());
		// getSavedIntent gives the Intent the PendingIntent was built from, so its component and
		// url extra are checked without firing it.
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ClickReceiver.class.getName(), click.getComponent().getClassName());
		assertEquals("http://example.test/", click.getStringExtra("url"));
		// Index 1 is the second message logged under the PushManager tag during this test.
		assertEquals("feedback task message 90002", ShadowLog.getLogsForTag("PushManager").get(1).msg);
	}

	@Test
	public void failedUnpackLeavesNoObbDirectory() throws Exception {
		// The activity is only built, not set up, so onCreate never runs and unZip is called on
		// its own.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		File obb = new File(Environment.getExternalStorageDirectory(), OBB);
		// A directory at the obb file's path makes unZip fail with IOException.
		assertTrue(new File(obb, "main.1.com.brararia.alienshootermobilemod.obb").mkdirs());
		assertThrows(IOException.class, activity::unZip);
		assertFalse(obb.exists());
		// Storage that is not mounted is a second failing case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertThrows(IOException.class, activity::unZip);
	}

	@Test
	public void boxPushWithGameCentreAndEmptyPayloadPostNothing() throws Exception {
		launch();
		PackageInfo gameCentre = new PackageInfo();
		gameCentre.packageName = "com.m4399.gamecenter";
		// With this package in the shadow package manager, the box-subtype push below must post
		// nothing.
		shadowOf(app.getPackageManager()).installPackage(gameCentre);
		push("{\"title\":\"Title\",\"subtype\":\"box\"}");
		// PushDemoReceiver drops an empty payload after logging a warning.
		push("");
		assertNull(shadowOf(notifications).getNotification(110));
	}

	@Test
	public void clickReceiverOpensTheUrl() {
		// setup runs onCreate with the url extra, which starts the view intent and finishes at
		// once.
		ClickReceiver click = Robolectric.buildActivity(ClickReceiver.class, new Intent().putExtra("url", "http://example.test/")).setup().get();
		Intent view = shadowOf(click).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.test/", view.getDataString());
		assertTrue(click.isFinishing());
	}
}
