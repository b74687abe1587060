/*
 * Holds the state of one ad slot: an id, an internal id and flags for availability, shown state
 * and automatic caching. The availability and shown flags are read and written under the object's
 * lock, so another thread sees their latest values.
 */
package com.brararia.sige.ad;

public class AdInfo {

	private String m_id;
	private String m_internalId;
	private boolean m_available;
	private boolean m_shown;
	private boolean m_autoCache;

	public AdInfo(String aId, String aInternalId) {
		m_id = aId;
		m_internalId = aInternalId;
		m_available = false;
	}

	public boolean autoCache() {
		return m_autoCache;
	}

	public synchronized boolean available() {
		return m_available;
	}

	public void cache() {
		
	}
	
	public void hide() {

	}

	public String id() {
		return m_id;
	}
	
	public String internalId() {
		return m_internalId;
	}
	
	public synchronized boolean isShown() {
		return m_shown;
	}

	/**
	 * Only the id is checked, case-insensitively against the empty string, so an empty id marks
	 * the slot invalid.
	 */
	public boolean isValid() {
		return !(m_id.equalsIgnoreCase(""));
	}

	public void setAutoCache(boolean val) {
		m_autoCache = val;
	}

	public synchronized void setAvailable(boolean aAvailable) {
		m_available = aAvailable;
	}

	public synchronized void setShown(boolean shown) {
		m_shown = shown;
	}

	public void show() {
		
	}
}
