/*
 * Hosts a full-screen WebView under a toolbar that holds a close/back icon, a title and an
 * optional share icon, and loads the Uri passed to newInstance. The WebViewClient keeps the
 * toolbar in step with loading. While a page loads, progress is shown and the share icon hidden;
 * title, icon and share visibility are updated again when the page finishes or fails. After each
 * finished page, an injected script hands the page text to a JavaScript bridge. When
 * finish-on-JSON is set, the bridge posts JSON to the main thread and ends the host activity with
 * it as the result. Links whose scheme is neither http nor https go to the deep-link launcher.
 */
package com.tellalio.android.argus.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.OkHttpsDownloader;
import com.tellalio.android.argus.utils.ShareIntentBuilder;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class FullScreenWebViewFragment extends Fragment {
    /**
     * Argument keys for newInstance.
     */
    public static final String ARGUMENT_SHARABLE_KEY = "ARGUMENT_SHARABLE_KEY";
    public static final String ARGUMENT_FINISH_ON_JSON_KEY = "FINISH_ON_JSON_KEY";
    public static final String ARGUMENT_URI_KEY = "ADDRESS_KEY";
    /**
     * Name of the Intent extra that carries the intercepted JSON in the activity result.
     */
    public static final String RESPONSE_RAW_JSON = "RAW_JSON";

    public static FullScreenWebViewFragment newInstance(final Uri address,
                                                        final boolean isSharable,
                                                        final boolean finishOnJson) {
        FullScreenWebViewFragment fullScreenWebViewFragment = new FullScreenWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_URI_KEY, address);
        args.putBoolean(ARGUMENT_FINISH_ON_JSON_KEY, finishOnJson);
        args.putBoolean(ARGUMENT_SHARABLE_KEY, isSharable);
        fullScreenWebViewFragment.setArguments(args);
        return fullScreenWebViewFragment;
    }

    private static final String LOG_TAG = "FullScreenWebViewFragment";
    private boolean mFinishOnJson;
    private boolean mSharable;
    /**
     * The Handler binds to the Looper of the thread that creates the fragment. The JavaScript
     * bridge methods run off the main thread and hand their work over through this handler.
     */
    private Handler mMainThreadHandler = new Handler();

    private WebView mWebView;
    private View mProgressbar;
    private CenteredCustomFontView mActionIcon;
    private CenteredCustomFontView mShareIcon;
    private TextView mTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, which newInstance guarantees.
        mFinishOnJson = getArguments().getBoolean(ARGUMENT_FINISH_ON_JSON_KEY, false);
        mSharable = getArguments().getBoolean(ARGUMENT_SHARABLE_KEY, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_screen_web_view, container, false);
        mWebView = (WebView) view.findViewById(R.id.fragment_full_screen_webview);
        mActionIcon = (CenteredCustomFontView) view.findViewById(R.id.fragment_full_screen_webview_arrow);
        mProgressbar = view.findViewById(R.id.activity_with_fragment_progressbar);
        mTextView = (TextView) view.findViewById(R.id.activity_with_fragment_toolbar_textview);
        mShareIcon = (CenteredCustomFontView) view.findViewById(R.id.fragment_full_screen_webview_share);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialDesignIconMap materialDesignIconMap = MaterialDesignIconMap.getInstance();
        ArgusIconMap argusIconMap = ArgusIconMap.getInstance();
        int toolbarIconColor = ContextCompat.getColor(getActivity(), R.color.newsfeed_clickable_string);
        mActionIcon.setText(materialDesignIconMap.get("close"));
        mActionIcon.setTextColor(toolbarIconColor);
        mShareIcon.setText(argusIconMap.get("SHARE_FROM_WEBVIEW"));
        mShareIcon.setTextColor(toolbarIconColor);
        // Hidden from the start; hideProgress checks mSharable again, so the icon never reappears
        // for a fragment that is not sharable.
        if (!mSharable) {
            mShareIcon.setVisibility(View.GONE);
        }
        mActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that arrive after the fragment has detached or while its activity
                // is finishing.
                if (ContextUtils.isAttachedToNotFinishing(FullScreenWebViewFragment.this))
                    getActivity().onBackPressed();
            }
        });
        mShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is the page title and URL separated by a blank line, offered
                // through a system chooser.
                if (ContextUtils.isAttachedToNotFinishing(FullScreenWebViewFragment.this))
                    startActivity(
                            Intent.createChooser(
                                    new ShareIntentBuilder()
                                            .setSubject("")
                                            .setMessage(mWebView.getTitle() + "\n\n" + mWebView.getUrl())
                                            .build(),
                                    getString(R.string.sharing_share_via_caption))
                    );
            }
        });
        // The title stays empty until the first page finishes and setTitle runs.
        mTextView.setText("");
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        // JavaScript must be on for the script injected in onPageFinished to run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (mFinishOnJson) {
            // The bridge name must match window.InterceptJSON in the injected script.
            mWebView.addJavascriptInterface(new InterceptJSONContentJavaScriptInterface(), "InterceptJSON");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
                updateActionIcon();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setTitle(view.getTitle());
                hideProgress();
                updateActionIcon();
                Log.d(LOG_TAG, url);
                // Runs after every page load. If the document reports application/json, its text
                // goes to interceptJSON. If contentType is absent, or equals the string
                // 'undefined', the whole text goes to interceptRawContent, which checks for JSON
                // itself. Any other content type is ignored.
                mWebView.loadUrl("javascript:if('contentType' in document){"
                        + "if(document.contentType=='application/json'){"
                        + "window.InterceptJSON.interceptJSON(document.documentElement.textContent);"
                        + "}else if(document.contentType=='undefined'){"
                        + "window.InterceptJSON.interceptRawContent(document.documentElement.textContent);"
                        + "}"
                        + "}else{"
                        + "window.InterceptJSON.interceptRawContent(document.documentElement.textContent);"
                        + "}");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hideProgress();
                updateActionIcon();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final String url) {
                boolean handled = false;
                final Uri uriToHandle = Uri.parse(url);
                final Activity activity = getActivity();

                // non-web schemes are treated as deep links
                if (!"https".equalsIgnoreCase(uriToHandle.getScheme()) &&
                        !"http".equalsIgnoreCase(uriToHandle.getScheme()) &&
                        activity != null)
                {
                    // A failing deep-link launch is logged and treated as unhandled, so loading
                    // falls through to the default decision.
                    try
                    {
                        handled = ParseDeepLinkActivity.launchDeepLinkActivity(activity, uriToHandle);
                    }
                    catch (Throwable e)
                    {
                        Log.e(LOG_TAG,
                                "Could not handle url \"" + url + "\"!",
                                e);
                    }
                }

                // Returning true stops the WebView from loading the url. For example, a
                // custom-scheme link that the launcher accepts returns true, while an https link
                // never reaches the launcher and gets the default behaviour.
                return handled || super.shouldOverrideUrlLoading(view, url);
            }
        });
        Uri uri = getArguments().getParcelable(ARGUMENT_URI_KEY);
        if (uri != null) {
            final String rawURL = uri.toString();

            // Only https loads get the extra request headers from OkHttpsDownloader; other schemes
            // are loaded without them.
            if ("https".equalsIgnoreCase(uri.getScheme()))
            {
                mWebView.loadUrl(rawURL, OkHttpsDownloader.getHeaders(rawURL));
            }
            else
            {
                mWebView.loadUrl(rawURL);
            }
        } else {
            Log.e(LOG_TAG, "Trying to open null uri! Arguments: " + getArguments());
        }
    }


    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Shows a back arrow when the WebView has history and a close icon otherwise. The click
     * handler calls onBackPressed in both cases, so the host activity decides what back does. A
     * non-null mActionIcon means the view was created, so mWebView is set as well.
     */
    public void updateActionIcon() {
        if (mActionIcon != null) {
            String icon = "close";
            if (mWebView.canGoBack())
                icon = "arrow_left";
            mActionIcon.setText(MaterialDesignIconMap.getInstance().get(icon));
        }
    }

    public void setTitle(String title) {
        if (mTextView != null) {
            // A null or empty title is shown as an empty string.
            if (TextUtils.isEmpty(title))
                title = "";
            mTextView.setText(title);
        }
    }

    public void hideProgress() {
        if (mProgressbar != null)
            mProgressbar.setVisibility(View.GONE);
        // The share icon is only shown again for a sharable fragment.
        if (mShareIcon != null && mSharable)
            mShareIcon.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        if (mProgressbar != null)
            mProgressbar.setVisibility(View.VISIBLE);
        if (mShareIcon != null)
            mShareIcon.setVisibility(View.GONE);
    }

    private class InterceptJSONContentJavaScriptInterface {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void interceptJSON(final String json) {
            Log.d(LOG_TAG, "WebView intercepted json: " + json);
            passRawJsonToAppOnMainThread(json);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void interceptRawContent(final String content) {
            if (content != null) {
                final String trimmedContent = content.trim();

                // A cheap bracket check runs before full parsing. For example, '{"a":1}' and
                // '[1,2]' go on to be parsed, while 'hello' is skipped. Parse failures are
                // swallowed and leave jsonTree null, so nothing is reported.
                if ((trimmedContent.startsWith("{") && trimmedContent.endsWith("}")) /* simple json object */ ||
                        (trimmedContent.startsWith("[") && trimmedContent.endsWith("]")) /* simple json array */) {
                    JsonNode jsonTree = null;
                    final ObjectMapper jsonMapper = ObjectMapperProvider.getSharedJsonInstance();
                    try {
                        jsonTree = jsonMapper.readTree(trimmedContent);
                    } catch (Throwable throwable) { /* ignore */ }

                    if (jsonTree != null) {
                        Log.d(LOG_TAG, "WebView intercepted json through raw content: " + trimmedContent);
                        // Passes the trimmed text on, not the parsed tree.
                        passRawJsonToAppOnMainThread(trimmedContent);
                    }
                }
            }
        }

        private void passRawJsonToAppOnMainThread(final String json) {
            // The activity is read and finished on the main thread.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    // mFinishOnJson is checked again here, so interceptJSON, which does no check
                    // of its own, still has no effect when the flag is off. The activity is also
                    // checked with ContextUtils.isNotFinishing before it is used.
                    if (mFinishOnJson && ContextUtils.isNotFinishing(activity)) {
                        final Intent resultData = new Intent();

                        // json can only be null when it comes through interceptJSON; the result is
                        // then still RESULT_OK, just without the extra.
                        if (json != null) {
                            resultData.putExtra(RESPONSE_RAW_JSON, json);
                        }
                        activity.setResult(Activity.RESULT_OK, resultData);
                        activity.finish();
                    }
                }
            });
        }
    }
}
