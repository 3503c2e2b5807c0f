package com.lanralor.app;

/**
 * An API call that did not succeed. status is the HTTP status, or 0 when no answer came; code is
 * the server's error code and may be null.
 */
public class ApiException extends Exception {
    public final int status;
    public final String code;

    public ApiException(int status, String code, String message) { super(message); this.status = status; this.code = code; }
}
