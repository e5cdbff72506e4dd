/*
 * Callbacks cover page lifecycle (start, finish, end, progress, error) and app requests (a
 * returned value, share, command arrays). Every method returns void, so an implementer cannot veto
 * navigation through them.
 */
package com.tellalio.android.common.web;

import android.webkit.WebView;

/**
 * Receives the page events and app commands of a TellalioWebView.
 */
public interface TellalioWebViewClientCallback {

    void onReturn(String value);

    void onShareRequested();

    void onTellalioCommand(WebView view, String[] command);

    void onPageStarted(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onError(int errorCode, String description, String failingUrl);

    void onProgress(int progress);

    void onPageEnd();
}
