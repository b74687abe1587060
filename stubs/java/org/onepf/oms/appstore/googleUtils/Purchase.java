package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for the OpenIAB billing library, which no registry serves: one owned purchase and its
 * receipt.
 */
public class Purchase {
	private final String m_sku;
	private final String m_originalJson;
	private final String m_signature;

	public Purchase(String aSku, String aOriginalJson, String aSignature) {
		m_sku = aSku;
		m_originalJson = aOriginalJson;
		m_signature = aSignature;
	}

	public String getSku() {
		return m_sku;
	}

	public String getOriginalJson() {
		return m_originalJson;
	}

	public String getSignature() {
		return m_signature;
	}
}
