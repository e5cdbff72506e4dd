package com.tellalio.android.argus.utils.exceptions;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;

import java.io.IOException;

/**
 * Turns API failures into messages for the user.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * A connection problem, the server's own message, or a generic error text.
     */
    public static CharSequence getExceptionMessage(Context context, APIException exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                return context.getText(R.string.utils_error_network);
            }
        }
        if (exception instanceof APIServerException && exception.getMessage() != null) {
            return context.getString(R.string.utils_error_server_format, exception.getMessage());
        }
        return context.getText(R.string.utils_error_unknown);
    }
}
