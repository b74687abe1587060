/*
 * Checks the push receiver through the app's registered broadcast path. A push with a message
 * becomes a notification keyed by its unique_id that opens the launcher. Pushes without a message,
 * with unreadable JSON, or with another action post nothing.
 */
package com.brararia.alienshootermobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.torraren.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsePushReceiverTest {
	private final Application m_app = RuntimeEnvironment.getApplication();

	private static Intent push(String aAction, String aData) {
		return new Intent(aAction).putExtra("com.parse.Data", aData);
	}

	@Test
	public void pushWithMessagePostsNotificationThatOpensTheLauncher() {
		String receive = "com.parse.push.intent.RECEIVE";
		m_app.sendBroadcast(push(receive, "{\"title\":\"News\",\"message\":\"Hello\",\"unique_id\":7}"));
		m_app.sendBroadcast(push(receive, "{\"message\":\"Untitled\",\"unique_id\":8}"));
		// No message here, and the final count of two shows that this push and the broken one
		// posted nothing.
		m_app.sendBroadcast(push(receive, "{\"title\":\"Silent\",\"unique_id\":9}"));
		m_app.sendBroadcast(push(receive, "{not json"));
		// Delivers the queued broadcasts before the direct call and the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		// Calls onReceive directly instead of broadcasting, so the receiver's own action check is
		// exercised rather than intent filtering.
		new ParsePushReceiver().onReceive(m_app, push("other", "{\"message\":\"Other\",\"unique_id\":10}"));

		NotificationManager notifications = m_app.getSystemService(NotificationManager.class);
		assertEquals(2, shadowOf(notifications).size());
		Notification news = shadowOf(notifications).getNotification(7);
		assertEquals("News", shadowOf(news).getContentTitle());
		assertEquals("Hello", shadowOf(news).getContentText());
		// The notification's pending intent must target the launcher activity.
		assertEquals(MainActivity.class.getName(), shadowOf(news.contentIntent).getSavedIntent().getComponent().getClassName());
		// A push without a title still gets one; the test expects Game for it.
		assertEquals("Game", shadowOf(shadowOf(notifications).getNotification(8)).getContentTitle());
	}
}
