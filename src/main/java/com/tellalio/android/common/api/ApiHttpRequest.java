/*
 * Sends HTTP requests on a fresh background thread per call and reports each result to an
 * ApiResponse callback. AsyncRequest GETs a full URL. The two AsyncPost variants build their URL
 * with ComposeUrl and send either a multipart body with a file or a UTF-8 form. Every request
 * creates its own DefaultHttpClient and shuts down its connection manager in finally. Responses go
 * through ParseResponse. Any exception becomes onError(-1, "Unknown error"). Callbacks run on the
 * worker thread, not the caller's thread.
 */
package com.tellalio.android.common.api;

import android.content.Context;

import com.tellalio.android.common.web.TellalioHeaders;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ApiHttpRequest {
	/**
	 * Base prefix that ComposeUrl puts before each endpoint. AsyncRequest does not use it and
	 * takes its URL as given.
	 */
	private static final String API_URL = "https://api.example/v1/";
	
	public static void AsyncRequest(final String url, final ApiResponse callback) {
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				// The cookie policy applies only to this new client. Since every call builds a new
				// client, no cookies carry over between requests.
				httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
				
				HttpGet httpGet = new HttpGet(url);
				
				try {
					HttpResponse response = httpClient.execute(httpGet);
					// Parsing happens before the finally shuts down the connection manager, so the
					// body is read while the connection is still open.
					ParseResponse(response, callback);
				} catch (Exception e) {
					e.printStackTrace();
					
					if (callback != null) {
						callback.onError(-1, "Unknown error");
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
		
		requestThread.start();
	}
	
	/**
	 * The file goes in a part named "content" and each pair becomes a string part. A null params
	 * list throws in the loop and is reported as onError(-1).
	 */
	public static void AsyncPost(final String endpoint, final File file, final ArrayList<BasicNameValuePair> params, final ApiResponse callback, final Context context) {
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
				
				HttpPost httpPost = new HttpPost(ComposeUrl(endpoint, context));
				FileBody fileBody = new FileBody(file);
				
				try {
					MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					multipart.addPart("content", fileBody);
					
					for (NameValuePair pair : params) {
	                    multipart.addPart(pair.getName(), new StringBody(pair.getValue()));
	                }
					
					httpPost.setEntity(multipart);
					
					HttpResponse response = httpClient.execute(httpPost);
					ParseResponse(response, callback);
				} catch (Exception e) {
					e.printStackTrace();
					
					if (callback != null) {
						callback.onError(-1, "Unknown error");
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
		
		requestThread.start();
	}
	
	/**
	 * Form fields are URL-encoded as UTF-8. A null params list sends a POST with no body. No
	 * cookie policy is set here, so the client default applies.
	 */
	public static void AsyncPost(final String endpoint, final ArrayList<BasicNameValuePair> params, final ApiResponse callback, final Context context) {
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost post = new HttpPost(ComposeUrl(endpoint, context));
				HttpClient httpClient = new DefaultHttpClient();
				
				try {
					if(params != null) {
						post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					}
					
					HttpResponse response = httpClient.execute(post);
					
					ParseResponse(response, callback);
				} catch (Exception e) {
					e.printStackTrace();
					
					if (callback != null) {
						callback.onError(-1, "Unknown error");
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
		
		requestThread.start();
	}
	
	/**
	 * Only status 200 counts as success. Any other code, including other 2xx codes, goes to
	 * onError with that code and its reason phrase. If reading the body fails, onSuccess still
	 * runs, with an empty string.
	 */
	public static void ParseResponse(HttpResponse response, ApiResponse callback) {
		HttpEntity entity = response.getEntity();
		
		if (response.getStatusLine().getStatusCode() == 200) {
			if (callback != null) {
				String resp = "";
				
				try {
					resp = EntityUtils.toString(entity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				callback.onSuccess(resp);
			}
		} else {
			try {
				if (entity != null) {
					// The non-200 body is consumed so the connection can be freed before onError
					// runs.
					entity.consumeContent();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (callback != null) {
				callback.onError(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
		}
	}
	
	/**
	 * The endpoint is appended to the base, then passed through the headers helper's attach, whose
	 * return value is the final URL.
	 */
	public static String ComposeUrl(String endpoint, Context context) {
		return TellalioHeaders.get(context).attach(API_URL + endpoint);
	}
}
