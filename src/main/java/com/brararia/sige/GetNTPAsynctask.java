/*
 * Runs one SNTP request off the UI thread and writes the result into the shared NtpTrustedTime
 * fields, clearing its in-progress flag on success and on failure so a later call can ask again.
 */
package com.brararia.sige;

import android.os.AsyncTask;

class GetNTPAsynctask extends AsyncTask<String, Void, Boolean> {
	final NtpTrustedTime trustedTime;

	GetNTPAsynctask(NtpTrustedTime trustedTime) {
		this.trustedTime = trustedTime;
	}

	@Override
	protected Boolean doInBackground(String... dummy) {

		SntpClient client = new SntpClient();

		if (client.requestTime(trustedTime.mServer, (int) trustedTime.mTimeout)) {
			trustedTime.mCachedNtpTime = client.getNtpTime();
			trustedTime.mCachedNtpElapsedRealtime = client.getNtpTimeReference();
			// Certainty is half the round trip: an 80 ms round trip gives 40 ms.
			trustedTime.mCachedNtpCertainty = client.getRoundTripTime() / 2;
			trustedTime.mHasCache = true;
			trustedTime.mRequestInProcess = false;
			return true;
		} else {
			trustedTime.mHasCache = false;
			trustedTime.mRequestInProcess = false;
			return false;
		}
	}

}
