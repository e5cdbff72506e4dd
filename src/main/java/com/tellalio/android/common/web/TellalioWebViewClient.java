/*
 * Decides how the WebView handles each navigation and custom command URL, and injects queued
 * JavaScript around page loads. shouldOverrideUrlLoading first applies local file overrides, then
 * lets ordinary http(s) pages load in place. Custom schemes are sent to the activity, the
 * callbacks, a window handler activity, the share screen or other apps. Scripts queued through
 * executeBeforeStarted and executeAfterFinished run in onPageStarted and onPageFinished, and
 * onReceivedError sets a flag that onPageFinished reads. JSMediator passes one value from page
 * JavaScript to a thread that waits for it.
 */
package com.tellalio.android.common.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalio.android.common.Log;
import com.tellalio.android.common.social.ShareActivity;
import com.tellalio.android.common.util.RegistrationCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom WebViewClient class that processes commands sent from the HTML pages.
 * 
 * It defines the handling of <b>return:*</b> and <b>tellalio:share:*</b> instruction. The difference
 * between these two is that the first returns the flow into the application to perform new native
 * work, while the second one keeps the flow in HTML.
 *
 */
public class TellalioWebViewClient extends WebViewClient {
	
	private static final String LOG_TAG = "TellalioWebViewClient";

	/**
	 * shouldOverrideUrlLoading matches these prefixes with startsWith, and replace strips them.
	 * COM_JAVASCR is the prefix TellalioWebView requires before it queues a script here.
	 */
	public static final String COM_RETURN = "return:";
	public static final String COM_TELLALIO = "tellalio:";
	public static final String COM_WINDOW = "window:";
	public static final String COM_OPENURL = "openUrl:";
	public static final String COM_OPEN = "open:";
	public static final String COM_JAVASCR = "javascript:";

	public static final int REQUEST_SHARE = 7000;

	private String logTag = LOG_TAG;

	private TellalioWebViewClientCallback callback;
	private Activity activity;
	/**
	 * Set by onReceivedError and read and cleared in onPageFinished, so an error only affects the
	 * page load it happened in.
	 */
	private boolean loadingError = false;
	private boolean logging = true;
	boolean hideOnError;
	private JSMediator jsMediator;

	/**
	 * Emptied after a page finishes, unless hideOnError is on and that load failed; in that case
	 * the queue waits for the next page that loads without an error.
	 */
	private ArrayList<String> delayedJSCalls = new ArrayList<String>(5);
	/**
	 * Emptied on each onPageStarted, so each queued call runs once, at the start of the next page
	 * load.
	 */
	private ArrayList<String> priorityJSCalls = new ArrayList<String>(2);
	
	/**
	 * Maps a substring to look for in the URL to a local path. HashMap order is not defined, so if
	 * several keys match one URL, which one wins is not defined either.
	 */
	private HashMap<String, String> localOverride = new HashMap<String, String>();
	
	private RegistrationCallback registrationCallback;

	
	/**
	 * @param activity act.
	 */
	public TellalioWebViewClient(Activity activity) {
		this.activity = activity;
		hideOnError = false;
	}


	/**
	 * @param activity act.
	 * @param callback {@link TellalioWebViewClientCallback} object for callbacks.
	 */
	public TellalioWebViewClient(Activity activity, TellalioWebViewClientCallback callback) {
		this(activity);
		setCallback(callback);
	}
	
	/**
	 * Set the callback notified of page events and commands.
	 * @param callback
	 */
	public void setCallback(TellalioWebViewClientCallback callback) {
		this.callback = callback;
	}

	public void setRegistrationCallback(RegistrationCallback registrationCallback)
	{
		this.registrationCallback = registrationCallback;
	}
	
	/**
	 * Set a unique log tag by calling this method.
	 * @param parentLogTag
	 */
	public void setLogTag(String parentLogTag){
		
		// No null check here, so a null argument produces the tag suffix "null".
		this.logTag = LOG_TAG + "." + parentLogTag;
	}
	
	
	/**
	 * Set whether you want to enable logging for this particular web view
	 * @param log
	 */
	public void enableLogging(boolean log){
		
		this.logging = log;
	}
	
	
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {

		if(logging)
			Log.v(logTag, url);
		
		if(!(view instanceof TellalioWebView)){
			Log.e(LOG_TAG, "Please, provide an TellalioWebView instance as the View parameter!");
		}
		
		for(String key : localOverride.keySet()){
			if(url.contains(key)){
				if(localOverride.get(key).startsWith("file:///"))
					view.loadUrl(localOverride.get(key));
				else
					view.loadUrl("file:///" + localOverride.get(key));
				return true;
			}
		}

		// Runs for every navigation that no override matched, including plain http(s) pages.
		view.loadUrl("javascript:tellalio.exec.confirmLastCommand()");

		boolean handled = false;
		// For http(s) URLs, handled stays false, so the WebView loads the page itself. Market
		// links are the exception: they open in another app and this activity finishes.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			
			if(logging)
				Log.v(logTag, "Normal URL");
			
			if(url.contains("market.android.com")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(intent);
				activity.finish();
				handled = true;
			}
		}
		else {
			
			if(url.startsWith(COM_RETURN)){
				if(logging)
					Log.v(logTag, "Return URL");
				
				// replace removes every occurrence, not only the prefix. "return:finish" finishes
				// the activity; any other value goes to onReturn. The URL counts as handled even
				// when there is no callback.
				String ret = url.replace(COM_RETURN, "");
				
				if(ret.equals("finish"))
					activity.finish();
				else if(callback!=null)
					callback.onReturn(ret);

				handled = true;
			} else if(url.startsWith(COM_WINDOW) || url.startsWith(COM_OPEN)){
				if(logging)
					Log.v(logTag, "Window URL");
				
				URL window;
				try {
					if(url.startsWith(COM_WINDOW))
						window = new URL(url.replace(COM_WINDOW, ""));
					else window = new URL(url.replace(COM_OPEN, ""));
				} catch (Exception e) {
					e.printStackTrace();
					//Not an absolute address: resolve it against the current page
					try{
						URL urlEx = new URL(view.getUrl());
						window = new URL(urlEx.getProtocol(), urlEx.getHost(), urlEx.getPort(), url.startsWith(COM_WINDOW) ? url.replace(COM_WINDOW, "") : url.replace(COM_OPEN, ""));
					}catch(Exception e1){
						e1.printStackTrace();
						return false;
					}
				}
				
				try {
					// Until enableWindowTag sets a handler class, handled stays false here and the
					// WebView gets the window URL.
					if(windowHandlerClass!=null){
						Intent intent = new Intent(view.getContext(), windowHandlerClass);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("url", window.toString());
						view.getContext().startActivity(intent);
						handled = true;
					}
					else{
						Log.e("No window handler defined");
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "There was a problem processing a window: url");
				}
				
			} else if(url.startsWith(COM_TELLALIO)){
				// Splits on every colon. "tellalio:share:%7B%7D" gives ["share","%7B%7D"], and
				// Uri.decode turns the message into "{}". A raw colon inside the message adds
				// parts, so the length-2 share check fails.
				String[] command = url.replace(COM_TELLALIO, "").split(":");
				
				if(logging)
					Log.v(logTag, "Azimio commands count: %s", command.length);

				if(command.length==2 && command[0].equals("share")) {

					Intent shareComponent = new Intent(activity, ShareActivity.class);
					shareComponent.putExtra("message_general", Uri.decode(command[1]));
					
					if(logging)
						Log.d("JSON", Uri.decode(command[1]));
					
					try {

						//the callback method is called to notify client that the share command has been captured
						if(callback!=null)
							callback.onShareRequested();
						
						activity.startActivity(shareComponent);
					}
					catch(ActivityNotFoundException e){
						Log.e(logTag, "You need to add ShareActivity to the manifest file");
					}
				} 
				else if(command.length >= 3 && command[0].equals("open")) { 
					String window = command[1];
					String fingerprint = command[2]; 
					
					shouldOverrideUrlLoading(view, "open:" + window + ":" + fingerprint);
					return true;
				}
				

				// Share commands also reach this point. A trigger needs a registration callback;
				// without one the parts are only logged.
				if(registrationCallback!=null && command.length > 1 && command[0].equals("trigger"))
				{
					if(logging)
						Log.d(">> trigger", command[1]);
					registrationCallback.onTrigger(command[1]);
				}
				else
				{
					if(logging)
					{
						Log.d(">> registrationCallback: ", registrationCallback==null?"NULL":"DEFINED");
						Log.d(">> commands length:      ", String.valueOf(command.length));
						
						for (int i = 0; i < command.length; i++)
						{
							Log.d(">> commands:             >> ", "[%s] : %s", i, command[i]);
						}
					}
				}

				// The callback receives the raw split parts of every tellalio command except open,
				// which returned earlier.
				if(callback!=null)
					callback.onTellalioCommand(view, command);
				
				handled = true;
			} else if(url.startsWith(COM_OPENURL)){
				String realUrl = url.replace(COM_OPENURL, "");

				if(logging)
					Log.v(logTag, "Loading an URL in the system browser: %s", realUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl)); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(logTag, "No application can open: " + realUrl);
				}
				
				handled = true;
			}
			else	//Let the system find a suited app
			{
				// Any other scheme, for example mailto:, goes to whichever app can view it. If no
				// app can, handled stays false.
				try {
					if(logging)
						Log.v(logTag, "Unknown URL");
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
					
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					view.getContext().startActivity(i);
					
					handled = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return handled;
	}


	/**
	 * Set an activity to open upon the occurrence of a window ui link.
	 * @param handler
	 */
	public void enableWindowTag(Class<?> handler)
	{
		windowHandlerClass = handler;
	}
	private Class<?> windowHandlerClass;
	
	
	/**
	 * Hide the whole WebView when an error occurs.
	 */
	public void hideOnError(boolean hide){
		
		this.hideOnError = hide;
	}


	@Override
	public void onPageFinished(WebView view, String url) {

		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
		// been called beforehand.
		CookieSyncManager.getInstance().sync();

		// Without hideOnError, queued scripts always run. With it, they run and the view is shown
		// only after an error-free load. After a failed load the view is hidden and the queue is
		// kept.
		if(!hideOnError){
			loadingError = false;
			for(String jsCall : delayedJSCalls){
				view.loadUrl(jsCall);
				Log.d(">>> JS INJECT");
			}
			delayedJSCalls.clear();
			view.requestFocus();
		}
		else if(!loadingError){
			view.setVisibility(View.VISIBLE);
			for(String jsCall : delayedJSCalls){
				view.loadUrl(jsCall);
				Log.d(">>> JS INJECT");
			}
			delayedJSCalls.clear();
			view.requestFocus();
		}
		else{
			view.setVisibility(View.INVISIBLE);
			loadingError = false;
		}
		

		if(callback!=null)
			callback.onPageFinished(view, url);
	}


	@Override
	public void onLoadResource(WebView view, String url) {

		if(logging)
			Log.d(logTag, "onLoadResource()");
    }
	
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// Runs after the superclass call and before the callback is told the page has started.
		for(String jsCall : priorityJSCalls){
			view.loadUrl(jsCall);
		}
		priorityJSCalls.clear();
		

		if(callback!=null)
			callback.onPageStarted(view, url);
	}


	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		if(logging){
			Log.e(logTag, "Error");
			Log.e(logTag, "Error code  : " + errorCode);
			Log.e(logTag, "Description : " + description);
			Log.e(logTag, "Failing url : " + failingUrl);
		}

		loadingError = true;
		if(callback!=null)
			callback.onError(errorCode, description, failingUrl);
	}

	
	/**
	 * Nothing checks the prefix here; TellalioWebView.execAfterFinished requires "javascript:"
	 * before calling this.
	 */
	public void executeAfterFinished(String jsCall){
		delayedJSCalls.add(jsCall);
	}

	public void executeBeforeStarted(String jsCall){
		priorityJSCalls.add(jsCall);
	}


	/**
	 * Created once per client, so the JavaScript interface and TellalioWebView.executeJavascript
	 * share the same result slot.
	 */
	public JSMediator getMediator(){
		if(jsMediator==null)
			jsMediator = new JSMediator();
		
		return jsMediator;
	}
	
	/**
	 * Allows you to redirect all incoming requests containing {@code domain} to a local file stored in the {@code path}.
	 * @param path the local file; it will be prepended by "file:///" if it doesn't already start with it.
	 * @param domain
	 */
	public void addLocalOverride(String path, String domain){
		localOverride.put(domain, path);
	}
	
	
	/**
	 * Holds one result. Page JavaScript calls returnVarValue through the interface named
	 * CALLBACK_NAME, and a waiting thread collects the value with getResult.
	 */
	public  class JSMediator{
		
		public static final String CALLBACK_NAME = "JSMediator";
		
		String result;
		Object lock = new Object();
		
		public void returnVarValue(String value)
		{
			synchronized(lock)
			{
				result = value;
				lock.notifyAll();
			}
		}
		
		/**
		 * Waits at most 1000 ms in total. A wake-up after 300 ms with no result waits the
		 * remaining 700 ms. The slot is cleared once read, and null is returned on timeout. A
		 * value that arrives after a timeout stays in the slot and is what the next call returns.
		 */
		public String getResult() throws InterruptedException{
			synchronized(lock)
			{
				long end = System.currentTimeMillis() + 1000;
				while(result == null){
					long left = end - System.currentTimeMillis();
					if(left <= 0)
						break;
					lock.wait(left);
				}
				String value = result;
				result = null;
				return value;
			}
		}
	}
}
