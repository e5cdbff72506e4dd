package com.tellalio.android.argus.api;

/**
 * Error answered by the server: an HTTP status outside 2xx (code = status, message = reason) or
 * an "error" object in the reply (code and errorDetail).
 */
public class APIServerException extends APIException {

    private static final long serialVersionUID = 1L;

    private final int mCode;

    public APIServerException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + mCode + " " + getMessage();
    }
}
