/*
 * Tests the shared game activity. Lifecycle steps reach both the engine and registered listeners,
 * and bundled files are restored into app data without overwriting existing ones. Back presses and
 * activity results stop at the first handler that returns true, and the URL opener and version are
 * also checked. The class serves as its own ActivityListener, recording what it hears in m_heard,
 * while m_consumeBack sets its back answer. The last test answers SNTP requests from a local
 * thread on loopback port 123 and waits for NtpTrustedTime to finish each request.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.brararia.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest implements ActivityListener {
	private final List<String> m_heard = new ArrayList<String>();
	private boolean m_consumeBack;

	@Before
	public void setUp() {
		Engine.reset();
	}

	public void onStart() { m_heard.add("start"); }
	public void onStop() { m_heard.add("stop"); }
	public void onResume() { m_heard.add("resume"); }
	public void onPause() { m_heard.add("pause"); }
	public void onDestroy() { m_heard.add("destroy"); }
	public boolean onBackPressed() { return m_consumeBack; }

	@Test
	public void lifecycleReachesTheEngineAndListeners() throws Exception {
		// Deleted first, so the later check sees a file the activity restored and not one left by
		// an earlier test.
		File restored = new File("/data/data/com.brararia.alienshootermobilemod/fan/fan.txt");
		restored.delete();
		ActivityController<CommonActivity> controller = Robolectric.buildActivity(CommonActivity.class);
		CommonActivity activity = controller.get();
		// Added before setup, so the listener hears the first start.
		activity.addActivityListener(this);
		controller.setup().pause().stop().restart().saveInstanceState(new Bundle()).stop().destroy();
		assertEquals("restored\n", Files.readString(restored.toPath()));
		// restart() shows up as a second started(), and saveInstanceState as saved().
		assertEquals(List.of("created()", "started()", "resumed()", "paused()", "stopped()", "started()", "saved()", "stopped()", "destroyed()"), Engine.calls);
		// Listeners have no create or save callbacks; they hear the other steps in the same order
		// as the engine.
		assertEquals(List.of("start", "resume", "pause", "stop", "start", "stop", "destroy"), m_heard);
	}

	@Test
	public void restoreSkipsExistingFiles() throws Exception {
		File restored = new File("/data/data/com.brararia.alienshootermobilemod/fan/fan.txt");
		restored.getParentFile().mkdirs();
		Files.writeString(restored.toPath(), "kept");
		Robolectric.buildActivity(CommonActivity.class).setup();
		assertEquals("kept", Files.readString(restored.toPath()));
	}

	@Test
	public void backAndResultsStopAtTheFirstTaker() {
		CommonActivity activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
		activity.addActivityListener(this);
		m_consumeBack = true;
		// While the listener consumes the back press the activity stays open. Once it returns
		// false, the default back behaviour finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		m_consumeBack = false;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// This handler records each request but returns true only for request 1. So request 1
		// stops here, while request 2 goes on to the second handler.
		activity.addReultHandler((request, result, data) -> m_heard.add("first " + request) && request == 1);
		activity.addReultHandler((request, result, data) -> m_heard.add("second " + request));
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		activity.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(List.of("first 1", "first 2", "second 2"), m_heard);
		// The engine gets both results, with RESULT_OK as -1, including the one a handler
		// consumed.
		assertTrue(Engine.calls.containsAll(List.of("result(1,-1)", "result(2,-1)")));
	}

	@Test
	public void openUrlAndVersion() {
		CommonActivity activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
		activity.openUrl("http://example.test/");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.test/", view.getDataString());
		// The test expects the version name 1.0 for this package.
		assertEquals("1.0", activity.getVersion());
	}

	/**
	 * Answers one SNTP request to pool.ntp.org (this machine, by the test's hosts file) with the
	 * given server time in seconds, or with a short, malformed packet for 0.
	 */
	private static void answerSntp(long aSeconds) throws Exception {
		// Binds before returning, so the socket is ready when the client sends. The 10 s timeout
		// keeps a lost request from blocking the thread indefinitely.
		DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(10000);
		new Thread(() -> {
			try (socket) {
				DatagramPacket request = new DatagramPacket(new byte[48], 48);
				socket.receive(request);
				// For 0 the reply is 8 bytes, which fails the client's 48-byte length check.
				byte[] reply = new byte[aSeconds == 0 ? 8 : 48];
				// Mode 4 with version 3 in the first byte, and stratum 1 in the next, are the
				// values the client accepts.
				reply[0] = 4 | 3 << 3;
				reply[1] = 1;
				if (aSeconds != 0) {
					// Echoes the client's transmit stamp into the originate field, so the offset
					// is computed against the request time.
					System.arraycopy(request.getData(), 40, reply, 24, 8);
					// Adds 2208988800 seconds, the same 1900-to-1970 gap SntpClient computes, to
					// get NTP seconds; the fraction bytes stay zero.
					long ntpSeconds = aSeconds + 2208988800L;
					for (int i = 0; i < 4; ++i) {
						// Receive and transmit stamps are equal, so the server's processing time
						// counts as zero.
						reply[32 + i] = reply[40 + i] = (byte) (ntpSeconds >> (24 - 8 * i));
					}
				}
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	private static void awaitAnswer(NtpTrustedTime aTime) throws InterruptedException {
		// Waits at most about ten seconds while the instance reports a request in progress.
		for (int i = 0; i < 1000 && aTime.mRequestInProcess; ++i) {
			Thread.sleep(10);
		}
	}

	@Test
	public void trustedTimeComesFromSntp() throws Exception {
		// Clears the singleton so this test gets a fresh instance without a cached time.
		ReflectionHelpers.setStaticField(NtpTrustedTime.class, "sSingleton", null);
		CommonActivity activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
		NtpTrustedTime time = NtpTrustedTime.getInstance(activity.getApplication(), activity);
		answerSntp(0);
		// Returns 0 while no time is cached and the request is still pending.
		assertEquals(0, activity.getTrustedTimeInSeconds());
		awaitAnswer(time);
		// The malformed answer leaves nothing cached.
		assertFalse(time.hasCache());

		long serverTime = 1893456000L;
		answerSntp(serverTime);
		assertEquals(0, activity.getTrustedTimeInSeconds());
		awaitAnswer(time);
		// The clock offset brings trusted time close to serverTime; the 5-second tolerance covers
		// the round trip and the time spent waiting.
		assertEquals(serverTime, activity.getTrustedTimeInSeconds(), 5);
	}
}
