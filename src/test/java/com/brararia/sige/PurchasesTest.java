/*
 * Tests the purchase wrapper against GooglePlay's static products, owned and paid collections and
 * the engine's receipt answers. setUp clears those collections and the wrapper's static storeKeys
 * map, since static state would otherwise carry over between tests. It then builds the activity
 * and the wrapper and clears the engine record. ready() runs setup with CONFIG and checks that
 * only iapReady(true) was reported. buy() drives the store's buy screen through the activity's
 * result path.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brararia.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.GooglePlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	/**
	 * Key and sku mapping for Google Play: the engine's coins maps to store.coins, while skus with
	 * no mapping, such as vip, keep their own names.
	 */
	private static final String CONFIG = "{\"com.google.play\":{\"key\":\"public key\",\"mapping\":{\"coins\":\"store.coins\"}}}";
	private CommonActivity m_activity;
	private Purchases m_purchases;

	@Before
	public void setUp() {
		Engine.reset();
		GooglePlay.products.clear();
		GooglePlay.owned.clear();
		GooglePlay.paid.clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(Purchases.class, "storeKeys").clear();
		m_activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
		m_purchases = new Purchases(m_activity);
		Engine.calls.clear();
	}

	@After
	public void tearDown() {
		m_purchases.pause();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void ready() {
		m_purchases.setup(CONFIG);
		idle();
		assertEquals(List.of("iapReady(true)"), Engine.calls);
		Engine.calls.clear();
	}

	/** Buys aSku and returns the store's buy screen with aResultCode. */
	private Intent buy(String aSku, int aResultCode) {
		m_purchases.buy(aSku);
		Intent screen = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		// Returns aResultCode to the activity as if the buy screen had finished.
		shadowOf(m_activity).receiveResult(screen, aResultCode, new Intent());
		idle();
		return screen;
	}

	private static int count(String aCall) {
		return Collections.frequency(Engine.calls, aCall);
	}

	@Test
	public void setupWithAKeyIsReady() {
		ready();
		assertTrue(m_purchases.available());
	}

	@Test
	public void failedSetupRetriesWithinItsLimit() throws Exception {
		// Unreadable config reports nothing at all.
		m_purchases.setup("{not json");
		idle();
		assertTrue(Engine.calls.isEmpty());
		m_purchases.setup("{}");
		idle();
		// An empty config fails, and a second iapReady(false) arrives within the 1.5 s wait.
		Thread.sleep(1500);
		idle();
		assertEquals(2, count("iapReady(false)"));
		m_purchases.setup("{}");
		m_purchases.setup("{}");
		idle();
		// Two setups in a row add only one more failure.
		assertEquals(3, count("iapReady(false)"));
		m_purchases.pause();
		// pause then resume tries again, giving a fourth failure.
		m_purchases.resume();
		idle();
		assertEquals(4, count("iapReady(false)"));
	}

	@Test
	public void requestInfoReportsProductsThenRestoreAndUpdatesRequery() {
		ready();
		GooglePlay.products.put("store.coins", "{\"title\":\"Coins\",\"description\":\"Gold\",\"price\":\"1.00\",\"price_currency_code\":\"EUR\"}");
		m_purchases.registerPurchase("coins");
		m_purchases.registerSubscription("vip");
		m_purchases.requestRestorePurchcases();
		idle();
		// A restore request before requestInfo reports nothing.
		assertTrue(Engine.calls.isEmpty());
		m_purchases.requestInfo();
		idle();
		// The product is reported under the engine's sku with its store details, and vip, not
		// owned, is restored as false. purchasesReady comes last.
		assertEquals(List.of("updateInfo(coins,Coins,Gold,1.00,EUR)", "restoreBought(vip,false)", "purchasesReady()"), Engine.calls);
		Engine.calls.clear();
		m_purchases.resume();
		// After resume, the purchases-updated broadcast queries owned purchases again and reports
		// vip again.
		m_activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		assertEquals(List.of("restoreBought(vip,false)"), Engine.calls);
	}

	@Test
	public void ownedPurchasesAreConsumedJudgedOrRestored() {
		ready();
		Engine.acceptReceipts = true;
		Engine.consumables.add("coins");
		m_purchases.registerSubscription("vip");
		m_purchases.registerSubscription("gold");
		GooglePlay.owned.put("store.coins", "{}");
		// purchaseState 0 is restored as owned and 2 as not; skin, with no state, is restored as
		// owned.
		GooglePlay.owned.put("vip", "{\"purchaseState\":0}");
		GooglePlay.owned.put("gold", "{\"purchaseState\":2}");
		GooglePlay.owned.put("skin", "{}");
		m_purchases.requestInfo();
		idle();
		assertTrue(Engine.calls.containsAll(List.of("bought(coins)", "restoreBought(vip,true)", "restoreBought(gold,false)", "restoreBought(skin,true)")));
		assertEquals(4, Engine.calls.size());
		assertFalse(GooglePlay.owned.containsKey("store.coins"));
	}

	@Test
	public void unpaidOrCancelledBuyFails() {
		ready();
		assertEquals("store.coins", buy("coins", Activity.RESULT_OK).getStringExtra("sku"));
		buy("coins", Activity.RESULT_CANCELED);
		// Not paid gives -1006 and cancel gives -1005, both with an empty sku. Each result also
		// reaches the engine as result(10001, code).
		assertEquals(List.of("failed(,-1006,Not paid.)", "result(10001,-1)", "failed(,-1005,User cancelled.)", "result(10001,0)"), Engine.calls);
	}

	@Test
	public void paidBuyIsBoughtOnceTheEngineAcceptsItsReceipt() {
		ready();
		GooglePlay.paid.add("store.coins");
		buy("coins", Activity.RESULT_OK);
		// Paid but with the receipt not accepted, the buy fails as -1003 Verification failed.
		assertEquals("failed(coins,-1003,Verification failed.)", Engine.calls.get(0));
		Engine.calls.clear();
		Engine.acceptReceipts = true;
		Engine.consumables.add("coins");
		GooglePlay.paid.add("store.coins");
		buy("coins", Activity.RESULT_OK);
		assertEquals("bought(coins)", Engine.calls.get(0));
		// The accepted consumable was consumed, so nothing stays owned.
		assertTrue(GooglePlay.owned.isEmpty());
		m_purchases.registerSubscription("vip");
		GooglePlay.paid.add("vip");
		// A registered subscription opens the buy screen with type subs, and its bought call is
		// the third record.
		assertEquals("subs", buy("vip", Activity.RESULT_OK).getStringExtra("type"));
		assertEquals("bought(vip)", Engine.calls.get(2));
	}

	@Test
	public void expiryIsAMonthOrAYearAfterTheDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String tenDaysAgo = format.format(Date.from(Instant.now().minusSeconds(10 * 86400)));
		// Type 0 adds a month, so ten days later about 18 to 21 days remain; type 1 adds a year,
		// leaving about 355 days.
		int month = m_purchases.expiredInSeconds(tenDaysAgo, 0);
		assertTrue(month > 17 * 86400 && month <= 21 * 86400);
		int year = m_purchases.expiredInSeconds(tenDaysAgo, 1);
		assertTrue(year > 354 * 86400 && year <= 356 * 86400);
		assertFalse(m_purchases.isExpired(tenDaysAgo, 0));
		// A date long past gives 0, never a negative count.
		assertEquals(0, m_purchases.expiredInSeconds("2000-01-01 00:00:00", 1));
		// An unparseable date gives 0 and counts as expired.
		assertEquals(0, m_purchases.expiredInSeconds("soon", 0));
		assertTrue(m_purchases.isExpired("soon", 0));
	}
}
