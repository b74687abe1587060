package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenIAB billing library, which no registry serves: product details and owned
 * purchases, by the app's SKU.
 */
public class Inventory {
	public final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
