package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OpenIAB billing library, which no registry serves. It bills through the one
 * GooglePlay stand-in store, which answers unpaid. The store sees store SKUs (mapSku), the caller
 * its own.
 */
public class OpenIabHelper {
	public static final String NAME_GOOGLE = "com.google.play";
	/** The store's buy screen, started for a result by launchPurchaseFlow. */
	public static final String ACTION_BUY = "org.onepf.oms.BUY";
	private static final String TAG = "OpenIabHelper";
	private static final int BILLING_RESPONSE_OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;
	private static final int USER_CANCELLED = -1005;
	private static final int NOT_PAID = -1006;

	private static final Map<String, String> s_storeSkus = new HashMap<String, String>();
	private static final Map<String, String> s_skus = new HashMap<String, String>();

	public static class Options {
		public static final int VERIFY_EVERYTHING = 0;
		public int verifyMode;
		public boolean checkInventory;
		public Map<String, String> storeKeys;
		public List<GooglePlay> availableStores;
	}

	private final Options m_options;
	private GooglePlay m_store = null;
	private int m_requestCode;
	private String m_pendingSku;
	private IabHelper.OnIabPurchaseFinishedListener m_purchaseListener = null;

	public OpenIabHelper(Context aContext, Options aOptions) {
		m_options = aOptions;
	}

	public static void mapSku(String aSku, String aStoreName, String aStoreSku) {
		s_storeSkus.put(aStoreName + "/" + aSku, aStoreSku);
		s_skus.put(aStoreName + "/" + aStoreSku, aSku);
	}

	private static String storeSku(String aSku) {
		String storeSku = s_storeSkus.get(NAME_GOOGLE + "/" + aSku);
		return storeSku != null ? storeSku : aSku;
	}

	private static String sku(String aStoreSku) {
		String sku = s_skus.get(NAME_GOOGLE + "/" + aStoreSku);
		return sku != null ? sku : aStoreSku;
	}

	/**
	 * VERIFY_EVERYTHING verifies purchases with the store's public key, so only a store that was
	 * given one can be used.
	 */
	public void startSetup(IabHelper.OnIabSetupFinishedListener aListener) {
		for (GooglePlay store : m_options.availableStores) {
			if (store.getPublicKey() != null && !store.getPublicKey().isEmpty()) {
				m_store = store;
			}
		}
		// Unlike the library, setup only checks that a store has a non-empty key and binds no
		// billing service.
		aListener.onIabSetupFinished(m_store != null
				? new IabResult(BILLING_RESPONSE_OK, "Setup successful.")
				: new IabResult(BILLING_UNAVAILABLE, "No store with a public key."));
	}

	/**
	 * The inventory holds every owned purchase and, when asked for, the details of the asked
	 * products that the store knows.
	 */
	public void queryInventoryAsync(boolean aQuerySkuDetails, List<String> aItemSkus, List<String> aSubsSkus,
			IabHelper.QueryInventoryFinishedListener aListener) {
		Inventory inventory = new Inventory();
		for (Map.Entry<String, String> owned : GooglePlay.owned.entrySet()) {
			String sku = sku(owned.getKey());
			inventory.mPurchaseMap.put(sku, new Purchase(sku, owned.getValue(), ""));
		}
		if (aQuerySkuDetails) {
			List<String> skus = new ArrayList<String>(aItemSkus);
			skus.addAll(aSubsSkus);
			for (String sku : skus) {
				String json = GooglePlay.products.get(storeSku(sku));
				try {
					if (json != null) {
						inventory.mSkuMap.put(sku, new SkuDetails(json));
					}
				} catch (JSONException e) {
					Log.e(TAG, "Bad product details for " + sku);
				}
			}
		}
		aListener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_OK, "Inventory refreshed."), inventory);
	}

	public void consumeAsync(Purchase aPurchase, IabHelper.OnConsumeFinishedListener aListener) {
		// The owned entry is removed straight from the static map; the library asks the store to
		// consume the purchase instead.
		boolean consumed = GooglePlay.owned.remove(storeSku(aPurchase.getSku())) != null;
		aListener.onConsumeFinished(aPurchase, consumed
				? new IabResult(BILLING_RESPONSE_OK, "Consumed.")
				: new IabResult(ITEM_NOT_OWNED, "Item not owned."));
	}

	public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode,
			IabHelper.OnIabPurchaseFinishedListener aListener, String aPayload) {
		launchPurchaseFlow(aActivity, aSku, "inapp", aRequestCode, aListener, aPayload);
	}

	public void launchPurchaseFlow(Activity aActivity, String aSku, String aItemType, int aRequestCode,
			IabHelper.OnIabPurchaseFinishedListener aListener, String aPayload) {
		m_requestCode = aRequestCode;
		m_pendingSku = aSku;
		m_purchaseListener = aListener;
		Intent buy = new Intent(ACTION_BUY).putExtra("sku", storeSku(aSku)).putExtra("type", aItemType);
		aActivity.startActivityForResult(buy, aRequestCode);
	}

	/**
	 * Answers the pending purchase flow: bought only when the store was paid for that product,
	 * else a failure without a purchase.
	 */
	public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// aData is ignored: the outcome comes from GooglePlay.paid, not from purchase data and a
		// signature in the Intent as in the library, and the Purchase gets an empty signature that
		// is never verified.
		if (aRequestCode != m_requestCode || m_purchaseListener == null) {
			return false;
		}
		IabHelper.OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;
		String storeSku = storeSku(m_pendingSku);
		if (aResultCode == Activity.RESULT_OK && GooglePlay.paid.remove(storeSku)) {
			Map<String, Object> receipt = new HashMap<String, Object>();
			receipt.put("productId", storeSku);
			receipt.put("purchaseState", 0);
			String json = new JSONObject(receipt).toString();
			GooglePlay.owned.put(storeSku, json);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_OK, "Purchase successful."), new Purchase(m_pendingSku, json, ""));
		} else if (aResultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User cancelled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(NOT_PAID, "Not paid."), null);
		}
		return true;
	}
}
