package com.tellalio.android.argus.utils.exceptions;

import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;

/**
 * One way of presenting a failed API request to the user.
 */
public interface ApiFailureHandler {
    /**
     * @return whether the failure was presented; if not, the next handler gets it
     */
    boolean handleException(FragmentActivity context, APIRequest apiRequest, APIException exception, Runnable retryAction);
}
