package com.norvato.sdk.analytics;

/**
 * Outcome of a request: code 0 is success, httpCode the server's status (-1 when unknown).
 */
public class Result {
    public final int code;
    public final int httpCode;

    public Result(int code) {
        this(code, -1);
    }

    public Result(int code, int httpCode) {
        this.code = code;
        this.httpCode = httpCode;
    }
}
