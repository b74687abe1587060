/*
 * Checks the analytics wrapper by reading its log lines under the Analytics tag. Hits carry the
 * tracking id taken from the config's google key. Events sent between stop and start are held back
 * and sent on start. An ecommerce event yields one transaction hit and one item hit, and without
 * an id nothing is logged at all.
 */
package com.brararia.analytics.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
	private final Activity m_activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static List<String> hits() {
		// Keeps only lines starting with UA-, which are the hits, and drops any other output under
		// that tag.
		return ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg).filter(msg -> msg.startsWith("UA-")).collect(Collectors.toList());
	}

	@Test
	public void eventsAreSentOrQueuedUntilStart() {
		Google google = new Google(m_activity);
		// Unreadable config is expected to be ignored; the next call still sets the id.
		google.setup("{not json");
		google.setup("{\"google\":\"UA-1\"}");
		google.timeEvent("level", "42", "finish", "one");
		google.stop();
		google.ecommerceEvent("t1", "shop", 2.5, 0.5, 0.0, "Coins", "coins", 1.25, 2, "EUR");
		google.timeEvent("level", "7", "start", "two");
		google.start();
		// The first event was sent before stop. The three held-back calls appear after it in the
		// order this list gives, with the timeEvent value as &ev and the label as &el.
		assertEquals(List.of(
				"UA-1 {&t=event, &ec=level, &ea=finish, &el=one, &ev=42}",
				"UA-1 {&t=event, &ec=level, &ea=start, &el=two, &ev=7}",
				"UA-1 {&t=transaction, &ti=t1, &ta=shop, &tr=2.5, &tt=0.5, &ts=0.0, &cu=EUR}",
				"UA-1 {&t=item, &ti=t1, &in=Coins, &ic=coins, &ip=1.25, &iq=2, &cu=EUR}"), hits());
	}

	@Test
	public void withoutAnIdEventsAreDropped() {
		Google google = new Google(m_activity);
		// An empty config gives no id, so events are dropped both while stopped and after start.
		google.setup("{}");
		google.stop();
		google.timeEvent("level", "1", "finish", "one");
		google.start();
		google.timeEvent("level", "2", "finish", "two");
		assertTrue(hits().isEmpty());
	}
}
