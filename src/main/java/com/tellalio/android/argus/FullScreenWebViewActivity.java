/*
 * Opens a web page in its own task, with a FullScreenWebViewFragment filling the activity's
 * content view. The static start method puts the address and the share flag into the intent under
 * the fragment's own argument keys. onCreate reads them back and passes them to the fragment. Back
 * goes to the fragment's WebView first.
 */
package com.tellalio.android.argus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Shows one web page (extra "ADDRESS_KEY", a Uri) full screen in a {@link FullScreenWebViewFragment};
 * Back steps through the page history before closing.
 */
public class FullScreenWebViewActivity extends AppCompatActivity {
    /**
     * The extras use the fragment's argument key names, so the intent and the fragment arguments
     * share one set of keys.
     */
    private static final String EXTRA_ADDRESS = FullScreenWebViewFragment.ARGUMENT_URI_KEY;
    private static final String EXTRA_SHARABLE = FullScreenWebViewFragment.ARGUMENT_SHARABLE_KEY;

    public static void start(String address, boolean sharable) {
        Context context = ApplicationContextProvider.getApplicationContext();
        Intent intent = new Intent(context, FullScreenWebViewActivity.class);
        intent.putExtra(EXTRA_ADDRESS, Uri.parse(address));
        intent.putExtra(EXTRA_SHARABLE, sharable);
        // The context is the application context, which has no task to start into. Without this
        // flag, startActivity from a non-activity context fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After re-creation the fragment manager restores the existing
        // fragment, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            Uri address = getIntent().getParcelableExtra(EXTRA_ADDRESS);
            boolean sharable = getIntent().getBooleanExtra(EXTRA_SHARABLE, false);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FullScreenWebViewFragment.newInstance(address, sharable, false))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment may be missing, or its WebView may not exist yet. Either way Back falls
        // through to the default and the activity closes.
        FullScreenWebViewFragment fragment = (FullScreenWebViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        WebView webView = fragment != null ? fragment.getWebView() : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
