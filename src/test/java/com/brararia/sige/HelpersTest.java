/*
 * Tests small helpers around the activity. The alert helper reports every close to the engine, and
 * the web frame keeps at most one popup over the engine view. The network observer reports the
 * connection on start and on each change until it is stopped. The input helper ORs device sources
 * and reports axis ranges. setUp builds the activity before resetting the engine record, so only
 * the helpers' calls are checked.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.brararia.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	private CommonActivity m_activity;

	@Before
	public void setUp() {
		m_activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
		Engine.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyAlertCloseReachesTheEngine() {
		AlertHelper alert = new AlertHelper(m_activity);
		alert.show("Title", "Text");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Text", shadowOf(dialog).getMessage());
		assertEquals("Dismiss", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The positive button, back and close() are three ways of closing, and each is expected to
		// give one dismissed().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		alert.show("Title", "Text");
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		alert.show("Title", "Text");
		alert.close();
		idle();
		assertEquals(Collections.nCopies(3, "dismissed()"), Engine.calls);
		alert.toast("Saved");
		// toast shows a plain toast and adds no engine call.
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webFrameShowsOneFrameAndCloses() {
		WebFrameHelper frame = new WebFrameHelper(m_activity);
		ViewGroup content = m_activity.findViewById(android.R.id.content);
		View engineView = content.getChildAt(0);
		frame.openFrame("http://first.test/");
		PopupWindow first = shadowOf(m_activity.getApplication()).getLatestPopupWindow();
		// Opening a second frame hides the first popup instead of stacking a second one over it.
		frame.openFrame("http://second.test/");
		PopupWindow second = shadowOf(m_activity.getApplication()).getLatestPopupWindow();
		assertFalse(first.isShowing());
		assertTrue(second.isShowing() && frame.isShown());
		ViewGroup layout = (ViewGroup) second.getContentView();
		WebView web = (WebView) layout.getChildAt(0);
		assertEquals("http://second.test/", shadowOf(web).getLastLoadedUrl());
		// The WebView must use SimpleWebViewClient.
		assertTrue(shadowOf(web).getWebViewClient() instanceof SimpleWebViewClient);
		// Child 1 of the popup layout closes it: the popup hides and the helper stops reporting
		// shown.
		layout.getChildAt(1).performClick();
		assertFalse(second.isShowing() || frame.isShown());
		// The engine view is still the content's first child, so the frame never replaced it.
		assertSame(engineView, content.getChildAt(0));
		// closeFrame with nothing shown, and an open followed by a close, both leave the frame
		// hidden.
		frame.closeFrame();
		frame.openFrame("http://third.test/");
		frame.closeFrame();
		assertFalse(frame.isShown());
	}

	@Test
	public void networkStatusIsReportedAtStartAndOnEachChange() {
		ConnectivityManager connectivity = m_activity.getSystemService(ConnectivityManager.class);
		// With no active network at start, the start report is expected to be 1; mobile, Wi-Fi and
		// Ethernet then give 2, 3 and 4 in turn.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		NetworkObserver observer = new NetworkObserver(m_activity);
		observer.start();
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET }) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
			m_activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Each broadcast is delivered before the next network is set.
			idle();
		}
		observer.stop();
		// After stop this broadcast adds no call, so the list holds just four entries.
		m_activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(List.of("updateNetworkStatus(1)", "updateNetworkStatus(2)", "updateNetworkStatus(3)", "updateNetworkStatus(4)"), Engine.calls);
	}

	@Test
	public void inputSourcesAndMotionRanges() {
		// With no input devices known, the OR of their sources is 0.
		assertEquals(0, InputDeviceHelper.getInputSources());
		// Puts devices straight into InputManagerGlobal's device map, which is read by reflection.
		SparseArray<InputDevice> devices = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDevices");
		devices.put(1, new InputDevice.Builder().setId(1).setSources(InputDevice.SOURCE_KEYBOARD).build());
		InputDevice stick = new InputDevice.Builder().setId(2).setSources(InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0.02f, 0f)
				.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, 0f, 255f, 0.5f, 0.25f, 0f).build();
		devices.put(2, stick);
		assertEquals(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_JOYSTICK, InputDeviceHelper.getInputSources());
		InputDeviceHelper.getMotionRanges(stick);
		// Axes 0 and 1 are AXIS_X and AXIS_Y, reported with min and max. The last value is
		// expected to be 0.1 for X (flat 0, fuzz 0.02) and 0.75 for Y (flat 0.5, fuzz 0.25).
		assertEquals(List.of("onAxisInfo(0,-1.0,1.0,0.1)", "onAxisInfo(1,0.0,255.0,0.75)"), Engine.calls);
	}
}
