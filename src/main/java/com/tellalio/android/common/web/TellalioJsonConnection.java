/*
 * Sends HTTP GET and POST requests through one Apache DefaultHttpClient with 10-second connect and
 * read timeouts. Parameters go into a UTF-8 query string, and the response body comes back as text
 * or parsed JSON. init(Context) must run before instance(), which returns null until then, and
 * each init replaces the instance. Errors are printed and surface as null results.
 */
package com.tellalio.android.common.web;

import android.content.Context;

import com.tellalio.android.common.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TellalioJsonConnection {
	private static TellalioJsonConnection tellalioJsonConnection;
	/**
	 * Holds the most recent request, response and body. They are shared by all calls on the one
	 * instance.
	 */
	private HttpResponse httpResponse;
	private HttpContext httpContext;
	private HttpPost httpPost;
	private HttpGet httpGet;
	private String ret;
    private DefaultHttpClient httpClient;

	/**
	 * Result codes for the email lookup.
	 */
	public static final int EMAIL_INVALID = 0;
	public static final int EMAIL_EXISTS = 1;
	public static final int EMAIL_NEW = 2;
	public static final int EMAIL_ERROR = 3;
	public static final String ENCODING_UTF_8 = "UTF-8";
	
	private TellalioJsonConnection(Context context) {
        HttpParams httpParameters = new BasicHttpParams();
        // In milliseconds, for establishing the connection.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // In milliseconds of socket inactivity while reading.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpClient = new DefaultHttpClient(httpParameters);
		httpContext = new BasicHttpContext();
	}
	
	public static void init(Context context) {
		tellalioJsonConnection = new TellalioJsonConnection(context);
	}
	
	public static TellalioJsonConnection instance() {
		return tellalioJsonConnection;
	}
	
	/*
	 * Takes a Request and parameters and returns the JSONObject from that request.
	 */
	public JSONObject get(String request, List<NameValuePair> params) {
		String response = httpGet(request, params);
		 
		JSONObject jobj = null;
		
		try {
			// A body that is not a JSON object makes the constructor throw, which is caught here,
			// so null is returned.
			jobj = new JSONObject(response);
		} catch (Exception e) { e.printStackTrace(); }
		
		return jobj;
	}
	
	public int emailExists(String email) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("emailExists",email));
		JSONObject jobj = null;
		
		if(jobj != null) {
			try {
				if(jobj.getJSONObject("meta").getInt("code") == 200) {
					return jobj.getBoolean("exists") ? EMAIL_EXISTS : EMAIL_NEW;
				} else if(jobj.getJSONObject("meta").getInt("code") == 401) {
					return EMAIL_INVALID;
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		return EMAIL_ERROR;
	}
	
	public String httpGet(String request, List<NameValuePair> params) {
        httpGet = new HttpGet(attach(request,params));
        ret = null;
         
        try {
        	// Reads the whole entity into a String. Any network, timeout or read error is caught
        	// and leaves ret null.
        	httpResponse = httpClient.execute(httpGet);
            ret = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
        	e.printStackTrace();
        }

		return ret;
	}
	
	public String httpPost(String url, List<NameValuePair> params) {
        // Parameters are placed in the URL query here too, not in a request body.
        httpPost = new HttpPost(attach(url, params));
        ret = null;
        
        try {
        	httpResponse = httpClient.execute(httpPost);
            ret = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return ret;
	}
	
	public String attach(String request, List<NameValuePair> params) {
		// A null or empty list leaves the request untouched.
		if ( params != null && !params.isEmpty() ) {
			URI url;
			try {
				url = new URI(request);
				// Replaces any existing query with the encoded params while keeping scheme, host,
				// port, path and fragment: params a=1 and b="x y" give the query a=1&b=x+y. If
				// parsing fails, the original request is returned.
				request = URIUtils.createURI(
						url.getScheme(),
						url.getHost(),
						url.getPort(),
						url.getPath(), 
						URLEncodedUtils.format(params, "UTF-8"), 
						url.getFragment())
					.toASCIIString();
				Log.e(request);
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		return request;
	}
	

}
