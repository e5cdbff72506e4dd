package com.tellalio.android.argus.utils.exceptions;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;

/**
 * Presents a failed API request: a retry dialog when a retry action is given, otherwise a toast
 * with the failure's message. Nothing is shown to a missing or finishing activity.
 */
public final class ExceptionHandlerResolver {

    private static final String LOG_TAG = ExceptionHandlerResolver.class.getSimpleName();
    private static final ApiFailureHandler[] HANDLERS = new ApiFailureHandler[]{new DialogFragmentApiFailureHandler()};

    private ExceptionHandlerResolver() {
    }

    public static void resolveApiFailure(FragmentActivity activity, APIRequest request, APIException exception,
                                         Runnable retryAction) {
        Log.w(LOG_TAG, "API request " + request + " failed", exception);
        if (!ContextUtils.isNotFinishing(activity) || exception == null) {
            return;
        }
        for (ApiFailureHandler handler : HANDLERS) {
            if (handler.handleException(activity, request, exception, retryAction)) {
                return;
            }
        }
        ToastUtils.makeErrorToast(activity, ExceptionUtils.getExceptionMessage(activity, exception).toString(),
                Toast.LENGTH_LONG).show();
    }
}
