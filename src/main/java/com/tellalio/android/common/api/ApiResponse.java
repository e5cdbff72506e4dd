/*
 * Callback pair that ApiHttpRequest invokes on its worker thread.
 */
package com.tellalio.android.common.api;

public abstract class ApiResponse {
	public abstract void onSuccess(String response);
	public abstract void onError(int responseCode, String responseString);
}
