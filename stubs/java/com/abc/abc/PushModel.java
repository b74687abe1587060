package com.abc.abc;

/**
 * Replacement for the launcher's push helper library, which no registry serves: the ids of one
 * push message.
 */
public class PushModel {
	private final String m_taskid;
	private final String m_messageid;

	public PushModel(String aTaskid, String aMessageid) {
		m_taskid = aTaskid;
		m_messageid = aMessageid;
	}

	public String getTaskid() {
		return m_taskid;
	}

	public String getMessageid() {
		return m_messageid;
	}
}
