package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OpenIAB billing library, which no registry serves: a product's details, read
 * from the store's JSON.
 */
public class SkuDetails {
	private final String m_json;
	private final JSONObject m_object;

	public SkuDetails(String aJson) throws JSONException {
		m_json = aJson;
		m_object = new JSONObject(aJson);
	}

	public String getJson() {
		return m_json;
	}

	public String getTitle() {
		return m_object.optString("title");
	}

	public String getDescription() {
		return m_object.optString("description");
	}

	public String getPrice() {
		return m_object.optString("price");
	}
}
