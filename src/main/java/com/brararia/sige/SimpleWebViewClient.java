/*
 * Makes a WebView refuse any page whose TLS certificate fails validation, logging the error and
 * cancelling the load.
 */
package com.brararia.sige;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SimpleWebViewClient extends WebViewClient {

	@Override
	public void onReceivedSslError(WebView aView, SslErrorHandler aHandler, SslError aError) {
		Log.e("SimpleWebViewClient", "Handle ssl error...");
		// cancel() stops the load, so the page with the certificate error is not shown.
		aHandler.cancel();
	}
}
