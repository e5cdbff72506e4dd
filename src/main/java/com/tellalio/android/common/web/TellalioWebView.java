package com.tellalio.android.common.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tellalio.android.common.Log;
import com.tellalio.android.common.util.RegistrationCallback;

import java.io.File;

import org.apache.http.NameValuePair;

/**
 * Custom WebView class. It adds a couple of native- and lifecycle-aware methods for simplifying its usage.
 * You can set it up in your XML file in practically the same manner as the native WebView.
 * You can set the working of a hardware Back button by using setHandleBack(boolean). 
 * You can provide an {@link TellalioWebViewClientCallback} object for callbacks on page events and commands.
 */
public class TellalioWebView extends WebView {

	private static final String LOG_TAG = "TellalioWebView";
	
	private String logTag = LOG_TAG;
	
	private TellalioWebViewClient webViewClient;
	private TellalioWebChromeClient webChromeClient;
	private boolean handleBack = true;
	private boolean enableCache = true;
	
	private TellalioWebViewClientCallback callback;
	
	private RegistrationCallback registrationCallback;
	
	public TellalioWebView(Context context) {
		super(context);
		init();
	}

	public TellalioWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TellalioWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Initialize the class with required settings.
	 * If populating the settings fails, it is retried after a short delay.
	 */
	private void init(){

		try {
			populateSettings(getSettings(), getContext(), enableCache);
		}
		catch (Exception e) {
			e.printStackTrace();
			try{
				Handler h = new Handler();
				h.postDelayed(new Runnable(){
					public void run() {
						init();
					}
				}, 200);
			}
			catch(Exception exx) {
				e.printStackTrace();
			}
		}

		setHorizontalScrollBarEnabled(true);
		setVerticalScrollBarEnabled(true);
		if(getSettings()!=null)
			getSettings().setUserAgentString(getSettings().getUserAgentString()+"(TellalioWebView)");

		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * Set the logging tag to your own desire
	 * @param parentLogTag the string that should be added after the LOG_TAG itself, to form
	 * {@code LOG_TAG.your_string}
	 */
	public void setParentLogTag(String parentLogTag) {
		if(parentLogTag==null) {
			this.logTag = LOG_TAG;
		} else {
			this.logTag = LOG_TAG + "." + parentLogTag;
			if(webViewClient!=null)
			{
				webViewClient.setLogTag(parentLogTag);
			}
		}
	}

	/**
	 * Use the method to enable the {@link TellalioWebViewClient}. This is the class used
	 * by default if you do not wish to write your own WebViewClient.
	 * It contains Tellalio-specific code and share-specific code.
	 * If callback was set TellalioWebViewClientCallback methods will be called on appropriate events.
	 */
	public void enableWebViewClient(Activity act){
		webViewClient = new TellalioWebViewClient(act);
		if(callback!=null)
			webViewClient.setCallback(callback);
		addJavascriptInterface(webViewClient.getMediator(), TellalioWebViewClient.JSMediator.CALLBACK_NAME);
		addJavascriptInterface(TellalioWebStorage.get(act), "tellalioLocalStorage");
		setWebViewClient(webViewClient);
	}
	
	public void setRegistrationCallback(RegistrationCallback registrationCallback){
		this.registrationCallback = registrationCallback;
		if(this.registrationCallback!=null)
		{
			registrationCallback.register(this);
			webViewClient.setRegistrationCallback(registrationCallback);
		}
	}
	
	public void trigger(NameValuePair param){
		if(param!=null)
			loadUrl(String.format("javascript:$(window).trigger(\"%s\", \"%s\")", param.getName(), param.getValue()));
	}


	/**
	 * Use the method to enable the {@link TellalioWebChromeClient}. This is the class used
	 * by default if you do not wish to write your own WebChromeClient.
	 */
	public void enableWebChromeClient(){
		webChromeClient = new TellalioWebChromeClient(callback);
		setWebChromeClient(webChromeClient);
	}


	/**
	 * This is a convenience method that enables both the {@link TellalioWebChromeClient} and the {@link TellalioWebViewClient}.
	 * Use it instead of {@link TellalioWebView#enableWebChromeClient()}
	 * and {@link TellalioWebView#enableWebViewClient(Activity)}
	 * 
	 * @param act the object to be used for invoking other Activities using the Intent system
	 * @param parentLogTag suffix for the log tag, ignored if null
	 */
	public void standardInit(Activity act, String parentLogTag){
		if(parentLogTag!=null)
			setParentLogTag(parentLogTag);
		enableWebChromeClient();
		enableWebViewClient(act);
	}


	/**
	 * The object to be called upon loading pages and specific page methods
	 * @param callback
	 */
	public void setCallback(TellalioWebViewClientCallback callback) {
		this.callback = callback;
		if(webViewClient!=null)
			webViewClient.setCallback(callback);
	}


	/**
	 * Set the handling of the hardware Back button by the WebView.
	 * This parameter will be checked on press of the Back button.
	 * It is defaulted to true.
	 * @param handleBack true to provide the page's back history navigation when pressing the back button.
	 */
	public void setHandleBack(boolean handleBack) {
		this.handleBack = handleBack;
	}

	/**
	 * Enables the caching of the webpage(s).This is done by the {@link TellalioWebView} itself.
	 * @param enableCache true if you want to allow the page to be cached and flushed to the device or not. Default setting is true.
	 */
	public void setCacheEnabled(boolean enableCache){
		this.enableCache = enableCache;
		populateSettings(getSettings(), getContext(), this.enableCache);
	}


	/**
	 * Load an URL on the main thread, as WebView needs; it may be called from any thread.
	 * @param url URL you want to load
	 */
	public void threadLoad(final String url){

		Log.v(logTag, url);
		
		new Handler(getContext().getMainLooper()).post(new Runnable(){
			public void run() {
				Log.d(">ThreadedUrlLoader<", "Loading url on the main thread.");
				loadUrl(url);
			}
		});
	}


	/**
	 * Execute some JavaScript call after the loading of the page is complete.
	 * @param jsCall it should be a string, starting with "javascript:"
	 * @return true if the call is a JavaScript call and could be called, false otherwise (like your call doesn't start with "javascript:")
	 */
	public boolean execAfterFinished(String jsCall){
		boolean ret = false;
		if(jsCall.startsWith(TellalioWebViewClient.COM_JAVASCR)){
			webViewClient.executeAfterFinished(jsCall);
			ret = true;
		}
		else Log.e(logTag, "Ony JS calls are supported by execAfterFinished!");
		return ret;
	}


	/**
	 * Execute some JavaScript call before the loading of the page is started.
	 * @param jsCall it should be a string, starting with "javascript:"
	 * @return true if the call is a JavaScript call and could be called, false otherwise (like your call doesn't start with "javascript:")
	 */
	public boolean execBeforeStarted(String jsCall){
		boolean ret = false;
		if(jsCall.startsWith(TellalioWebViewClient.COM_JAVASCR)){
			webViewClient.executeBeforeStarted(jsCall);
			ret = true;
		}
		else Log.e(logTag, "Ony JS calls are supported by execBeforeStarted!");
		return ret;
	}


	/**
	 * Populate the settings that are required for a functioning and reliable WebView
	 * @param webSettings
	 * @param context
	 * @param caching
	 * @return the given settings, or null if none were given
	 */
	public static WebSettings populateSettings(WebSettings webSettings, Context context, boolean caching) {

		if (webSettings == null) {
			Log.e(LOG_TAG, "Could not retreive the settings");
		} else {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			if (caching) {
				File cache = new File(context.getCacheDir().getAbsolutePath());
				Log.i(LOG_TAG, cache.getAbsolutePath());
				
				if (!cache.exists()){
					Log.i(LOG_TAG, "Creating cache dir! " + (cache.mkdir() ? "Success" : "Failed"));
				}
				
				webSettings.setAppCacheEnabled(true);
				webSettings.setAppCachePath(cache.getAbsolutePath());
				
				webSettings.setDomStorageEnabled(true);
				
				webSettings.setDatabaseEnabled(true);
				webSettings.setDatabasePath(cache.getAbsolutePath());
			} else {
				webSettings.setAppCacheEnabled(false);
				
				webSettings.setDomStorageEnabled(false);
			}

			webSettings.setSavePassword(true);
			webSettings.setSupportZoom(false);
			webSettings.setGeolocationEnabled(true);
		}

		return webSettings;
	}
	
	/**
	* Override the hardware back functionality.
	* @see View#onKeyDown(int, KeyEvent)
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) && handleBack) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void loadUrl(String url) {
		Log.d(logTag, "Loading URL: %s", url);
		super.loadUrl(TellalioHeaders.get(getContext()).attach(url));
	}
	
	/**
	 * Evaluates the expression through the JSMediator interface and waits up to a second for its result.
	 * @return the result, or {@code undefined} if none was returned in time
	 */
	public String executeJavascript(String value, String undefined){
		String ret = null;
		
		loadUrl(String.format("javascript:%s.%s(%s)", TellalioWebViewClient.JSMediator.CALLBACK_NAME, "returnVarValue", value));
		try {
			ret = webViewClient.getMediator().getResult();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(ret==null)
			ret = undefined;
		
		return ret;
	}
	
	public TellalioWebViewClient getWebViewClient_2()
	{
		return webViewClient;
	}

	private long lastPageEnd = 0;
	private int pageEndDelay = 1000; 
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		double correction = 0.98;
		
		if(t + getHeight() > getContentHeight() * getScale() * correction && callback != null &&
		   System.currentTimeMillis() > lastPageEnd + pageEndDelay){
			lastPageEnd = System.currentTimeMillis();
			callback.onPageEnd();
		}
	}
}
