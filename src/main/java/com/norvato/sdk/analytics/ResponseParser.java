package com.norvato.sdk.analytics;

import okhttp3.Response;

/**
 * Turns a server response into a Result.
 */
public abstract class ResponseParser {
    public abstract Result parse(Response response);
}
