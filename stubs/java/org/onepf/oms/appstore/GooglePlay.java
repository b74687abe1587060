package org.onepf.oms.appstore;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the OpenIAB billing library's Google Play store, which no registry serves. It
 * reaches no store and answers unpaid: it knows no product, owns no purchase and takes no payment
 * until a test's own call puts one into these maps, keyed by store SKU.
 */
public class GooglePlay {
	/** SkuDetails JSON of each product the store knows. */
	public static final Map<String, String> products = new HashMap<String, String>();
	/** Purchase JSON of each product the user owns. */
	public static final Map<String, String> owned = new HashMap<String, String>();
	/** Products whose next purchase flow ends paid. */
	public static final Set<String> paid = new HashSet<String>();

	private final String m_publicKey;

	public GooglePlay(Context aContext, String aPublicKey) {
		m_publicKey = aPublicKey;
	}

	public String getPublicKey() {
		return m_publicKey;
	}
}
