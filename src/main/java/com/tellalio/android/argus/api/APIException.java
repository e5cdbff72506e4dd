package com.tellalio.android.argus.api;

/**
 * Failure of an API call: a transport, parsing or server error.
 */
public class APIException extends Exception {

    private static final long serialVersionUID = 1L;

    public APIException(String message) {
        super(message);
    }

    public APIException(Throwable cause) {
        super(cause);
    }
}
