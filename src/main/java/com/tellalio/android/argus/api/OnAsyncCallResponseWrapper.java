/*
 * Decides for each callback whether API results go through a weak reference. wrapIfNeeded puts
 * callbacks marked OnAPIAsyncResponseWeak inside a wrapper and returns all others unchanged. At
 * delivery time each result method fetches the referent and forwards only if it still exists.
 */
package com.tellalio.android.argus.api;

import com.tellalio.android.argus.api.request.APIRequest;

import java.lang.ref.WeakReference;

/**
 * Holds an {@link API.OnAPIAsyncResponseWeak} callback weakly, so a pending call does not keep
 * its receiver alive; results for a collected receiver are dropped.
 */
final class OnAsyncCallResponseWrapper<T> implements API.OnAPIAsyncResponse<T> {

    private final WeakReference<API.OnAPIAsyncResponse<T>> mCallback;

    private OnAsyncCallResponseWrapper(API.OnAPIAsyncResponse<T> callback) {
        mCallback = new WeakReference<>(callback);
    }

    static <T> API.OnAPIAsyncResponse<T> wrapIfNeeded(API.OnAPIAsyncResponse<T> callback) {
        // Only the marker interface decides. Other callbacks stay strongly held by whoever keeps
        // the returned value.
        if (callback instanceof API.OnAPIAsyncResponseWeak) {
            return new OnAsyncCallResponseWrapper<>(callback);
        }
        return callback;
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<T> request, T rv) {
        // Read once into a local, so the referent cannot be collected between the null check and
        // the call.
        API.OnAPIAsyncResponse<T> callback = mCallback.get();
        if (callback != null) {
            callback.onAPIRequestSuccess(request, rv);
        }
    }

    @Override
    public void onAPIRequestFailure(APIRequest<T> request, APIException error) {
        API.OnAPIAsyncResponse<T> callback = mCallback.get();
        if (callback != null) {
            callback.onAPIRequestFailure(request, error);
        }
    }
}
