package com.tellalio.android.common.util;

import com.tellalio.android.common.web.TellalioWebView;

/**
 * Hooked to a web view to learn of the registration triggers its page sends.
 */
public interface RegistrationCallback {
    void register(TellalioWebView webView);

    void onTrigger(String data);
}
