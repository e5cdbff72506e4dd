/*
 * Holds client header values (version, package name, device id plus any added later) together with
 * a JSON string of them. It appends that JSON as a _headers query parameter to URLs whose host is
 * trusted. A single lazily created instance serves all callers, and every change to the pairs
 * re-encodes the JSON, so attach always sends the current set. A host counts as trusted when it
 * equals one of a fixed list or is a subdomain of one.
 */
package com.tellalio.android.common.web;

import android.content.Context;

import com.tellalio.android.common.Log;
import com.tellalio.android.common.util.Device;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TellalioHeaders {
	public static final String AUTHENTICATION = "Authentication";
	public static final String X_CLIENT_ID = "X-Client-ID";
	public static final String X_CLIENT_VERSION = "X-Client-Version";
	public static final String X_DEVICE_UUID = "X-Device-UUID";
	
	/**
	 * Maps header name to value. It stays in step with compiledHeaders because encode() runs after
	 * each change.
	 */
	private HashMap<String,String> pairs = new HashMap<String,String>();
	private String compiledHeaders;
	private static TellalioHeaders headers;
	private static final String LOG_TAG = "TellalioHeaders";
	
	private Iterator<String> trustedHostsIterator;
	private HashMap<String, Boolean> trustedHosts;

	private TellalioHeaders(Context context) {
		pairs.put(X_CLIENT_VERSION, Device.version(context));
		pairs.put(X_CLIENT_ID, Device.packageName(context));
		pairs.put(X_DEVICE_UUID, Device.id(context));
		
		trustedHosts = new HashMap<String,Boolean>();
		trustedHosts.put("tellalio.com", true);
		trustedHosts.put("tellalio-com.appspot.com", true);
		
		// Builds compiledHeaders now so attach has a value before any addHeader call.
		encode();
	}
	
	private static void init(Context context) {
		// Only the first Context passed is used; later calls return the existing instance.
		if(headers == null) {
			headers = new TellalioHeaders(context);
		}
	}
	
	public static TellalioHeaders get (Context context) {
		init(context);
		return headers;
	}
	
	public void addHeader(String header, String value) {
		pairs.put(header, value);
		encode();
	}

	public String getHeader(String header) {
		return pairs.get(header);
	}
	
	public String attach(String uri) {
		return attach(uri, false);
	}
	
	public String attach(String uri, boolean allHosts) {
		try {
			URI reqUrl = new URI(uri);
			String currentHost = reqUrl.getHost();
            // A URI without a host, such as a relative path, is returned unchanged.
            if(currentHost != null) {
	            // allHosts bypasses the trust check.
	            if(this.isTrusted(currentHost) || allHosts) {
		            List<NameValuePair> arr = new ArrayList<NameValuePair>();
					try {
			            List<NameValuePair> params = new ArrayList<NameValuePair>();
			            // Existing query parameters stay ahead of _headers. If parsing them fails
			            // they are dropped, but _headers is still added.
			            params.addAll(URLEncodedUtils.parse(reqUrl, "UTF-8"));
			            arr.addAll(params);
					} catch ( Exception e ) { e.printStackTrace(); }
					
		            BasicNameValuePair headers = new BasicNameValuePair("_headers", compiledHeaders);
			        arr.add(headers);
			        // Rebuilds the URI with the merged UTF-8 query. Any parse or build failure is
			        // caught below and leaves uri as it was passed in.
			        uri = URIUtils.createURI(reqUrl.getScheme(), reqUrl.getHost(), reqUrl.getPort(), reqUrl.getPath(), URLEncodedUtils.format(arr, "UTF-8"), reqUrl.getFragment()).toString();
	            }
            }
		} catch (Exception e) {
            // Nothing to worry about, just some headers funcitonality
			Log.i(LOG_TAG, "Nothing to worry about, just some headers functionality");
			e.printStackTrace();
		}
		
		return uri;
	}
	
	private void encode() {
        JSONObject jobj = new JSONObject();
		try {
            Iterator<String> keys = pairs.keySet().iterator();
            String key;
            while(keys.hasNext()) {
                key = keys.next();
                // The order of keys in the resulting JSON is not fixed.
                jobj.put(key, pairs.get(key));
            }
	        compiledHeaders = jobj.toString();
		} catch (Exception e) { e.printStackTrace(); }
	}

	
	
    /*
     * Checks if host is trusted.
     */
    public boolean isTrusted(String host) {
        // Checks if host is trusted.
        trustedHostsIterator = trustedHosts.keySet().iterator();
        while(trustedHostsIterator.hasNext()) {
            // Checks if host equals trusted host or is a subdomain of it.
            String trustedHost = trustedHostsIterator.next();
            // With a trusted host h, "sub.h" matches through the "." prefix, while a name that
            // merely ends in h without the dot does not. The comparison is case-sensitive.
            if(host.equals(trustedHost) || host.endsWith("." + trustedHost))
                return true;
        }
            
        return false;
    }
	
	
}
