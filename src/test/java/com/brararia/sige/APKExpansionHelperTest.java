/*
 * Exercises the expansion-file helper: a valid unpacked main file goes straight to the engine,
 * while an invalid one is deleted and a download is started. Download states, progress and the
 * Wi-Fi dialog choices become engine calls. setUp mounts storage, builds the activity, and
 * registers the download service's binder so the helper can bind. Each helper setup is followed by
 * idling the main looper, so posted work finishes before the assertions.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.brararia.engine.Engine;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.torraren.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APKExpansionHelperTest {
	private final Application m_app = RuntimeEnvironment.getApplication();
	private CommonActivity m_activity;
	private CommonDownloaderService m_service;
	private File m_main;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Path of the version 1 main expansion file for this package under the shared obb folder;
		// tests create, corrupt or check it here.
		m_main = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.brararia.alienshootermobilemod/main.1.com.brararia.alienshootermobilemod.obb");
		m_activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
		// The host's part: hand the download service's binder to whoever binds to it.
		m_service = Robolectric.setupService(CommonDownloaderService.class);
		Intent bind = new Intent(m_app, CommonDownloaderService.class);
		shadowOf(m_app).setComponentNameAndServiceForBindService(bind.getComponent(), m_service.onBind(bind));
		// Reset after the activity is built, so the activity's own lifecycle calls are left out of
		// the record.
		Engine.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private APKExpansionHelper setup() {
		APKExpansionHelper helper = new APKExpansionHelper(m_activity);
		helper.setup();
		idle();
		return helper;
	}

	private void unpack() throws Exception {
		// The launcher's unZip produces a valid expansion file; the launcher is only constructed,
		// so its lifecycle does not run.
		Robolectric.buildActivity(MainActivity.class).get().unZip();
	}

	@Test
	public void unpackedFileIsHandedToTheEngine() throws Exception {
		unpack();
		setup();
		assertEquals(List.of("resourceReady()"), Engine.calls);
		// The engine reads entries of the expansion file through Engine.resources, and data.txt
		// must hold the unpacked content.
		assertEquals("expansion data\n", new String(Engine.resources.getInputStream("data.txt").readAllBytes()));
	}

	@Test
	public void invalidFileIsDeletedAndTheRefusedLicenceStopsItsDownload() throws Exception {
		m_main.getParentFile().mkdirs();
		// An empty file at the expected path fails validation and is expected to be deleted.
		m_main.createNewFile();
		setup();
		assertFalse(m_main.exists());
		// Runs the service start the helper requested; the test expects it to end in
		// downloadStopped(15) after downloadStarted().
		m_service.onStartCommand(shadowOf(m_app).getNextStartedService(), 0, 1);
		idle();
		assertEquals(List.of("downloadStarted()", "downloadStopped(15)"), Engine.calls);
	}

	@Test
	public void completedDownloadPassesTheCrcCheckOrFails() throws Exception {
		APKExpansionHelper helper = setup();
		NotificationManager notifications = m_app.getSystemService(NotificationManager.class);
		// Posts a notification under the helper's id so the test can see state 5 cancel it.
		notifications.notify(APKExpansionHelper.NOTIFICATION_ID, new Notification());
		m_main.getParentFile().mkdirs();
		Files.writeString(m_main.toPath(), "not a zip");
		// With content that is not a zip, state 5 clears the notification, deletes the file, and
		// is expected to report downloadStopped(31).
		helper.onDownloadStateChanged(5);
		assertNull(shadowOf(notifications).getNotification(APKExpansionHelper.NOTIFICATION_ID));
		assertFalse(m_main.exists());
		unpack();
		// Once a valid file is unpacked, the same state hands it to the engine as resourceReady().
		helper.onDownloadStateChanged(5);
		assertEquals(List.of("downloadStarted()", "downloadStopped(31)", "resourceReady()"), Engine.calls);
	}

	@Test
	public void otherStatesAndProgressReachTheEngine() {
		APKExpansionHelper helper = setup();
		// Each of these states except the last is expected to reach the engine as downloadStopped
		// with its own number; state 4 adds no call.
		for (int state : new int[] { 7, 12, 14, 15, 16, 17, 18, 19, 4 }) {
			helper.onDownloadStateChanged(state);
		}
		// The two progress values are passed to the engine in the same order.
		helper.onDownloadProgress(new DownloadProgressInfo(100, 40));
		assertEquals(List.of("downloadStarted()", "downloadStopped(7)", "downloadStopped(12)", "downloadStopped(14)", "downloadStopped(15)",
				"downloadStopped(16)", "downloadStopped(17)", "downloadStopped(18)", "downloadStopped(19)", "downloadProgress(100,40)"), Engine.calls);
	}

	@Test
	public void wifiDialogOpensSettingsContinuesOverCellularOrCloses() {
		APKExpansionHelper helper = setup();
		// State 8 shows a dialog with three items.
		helper.onDownloadStateChanged(8);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Wi-Fi is disabled", dialog.getTitle());
		assertEquals(List.of("Wi-Fi settings", "Continue", "Close"), List.of(dialog.getItems()));
		// The first item opens the system Wi-Fi settings.
		dialog.clickOnItem(0);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());

		helper.onDownloadStateChanged(9);
		// Continue restarts the download with flags 1, logged by the service, and it again ends in
		// downloadStopped(15).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("Download flags 1", ShadowLog.getLogsForTag("DownloaderService").get(0).msg);
		assertEquals(List.of("downloadStarted()", "downloadStopped(15)"), Engine.calls);

		helper.onDownloadStateChanged(9);
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		// Close only dismisses the dialog and starts nothing, so the engine record stays at two
		// calls.
		shadowOf(close).clickOnItem(2);
		idle();
		assertFalse(close.isShowing());
		assertEquals(2, Engine.calls.size());
	}
}
