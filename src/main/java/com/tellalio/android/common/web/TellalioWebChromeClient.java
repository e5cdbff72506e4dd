/*
 * Routes WebView JavaScript alerts and console output to the app log and forwards page-load
 * progress to an optional callback.
 */
package com.tellalio.android.common.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tellalio.android.common.Log;

public class TellalioWebChromeClient extends WebChromeClient {
	private static final String LOG_TAG = "TellalioWebChromeClient";
	private TellalioWebViewClientCallback callback;
	
	public TellalioWebChromeClient(TellalioWebViewClientCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		Log.d(LOG_TAG, message);
		// Confirming closes the alert so the script resumes. Returning true means no dialog is
		// shown.
		result.confirm();
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// A null callback is allowed; progress then goes nowhere.
		if(callback != null)
			callback.onProgress(newProgress);
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Log.i("JSConsone >> " , new StringBuilder().append(consoleMessage.sourceId()).append("-").append(consoleMessage.lineNumber()).append(" : ").append(consoleMessage.message()).toString());
		// Returning true marks the message as handled after it has been logged with its source and
		// line.
		return true;
	}
}
