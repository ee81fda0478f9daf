package com.norvato.sdk.analytics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a request body and hands the response to its parser.
 */
public class Http {

    public static final OkHttpClient client = new OkHttpClient();

    /** A URL that can't be used or an I/O error gives code -1. */
    public static Result execute(BinaryRequestBody body, ResponseParser parser) {
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder().url(body.getUrl());
            body.configure(builder);
            response = client.newCall(builder.build()).execute();
            return parser.parse(response);
        } catch (Exception e) {
            return new Result(-1);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
