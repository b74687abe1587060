package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for the OpenIAB billing library, which no registry serves: a response code (0 for
 * success) and its message.
 */
public class IabResult {
	private final int m_response;
	private final String m_message;

	public IabResult(int aResponse, String aMessage) {
		m_response = aResponse;
		m_message = aMessage;
	}

	public boolean isSuccess() {
		return m_response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponse() {
		return m_response;
	}

	public String getMessage() {
		return m_message;
	}

	@Override
	public String toString() {
		return m_message + " (" + m_response + ")";
	}
}
