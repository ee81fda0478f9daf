/*
 * An abstract OkHttp request body whose content type is always application/octet-stream and whose
 * writeTo hands off to the subclass's writeContent; Http.execute takes the address from getUrl and
 * lets configure finish the request builder before the call runs.
 */
package com.norvato.sdk.analytics;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * A request body that writes its own bytes and knows where it goes.
 */
public abstract class BinaryRequestBody extends RequestBody {

    public static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    public abstract void writeContent(BufferedSink sink) throws IOException;

    public abstract String getUrl();

    public abstract void configure(Request.Builder builder);

    @Override
    public MediaType contentType() {
        return OCTET_STREAM;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeContent(sink);
    }
}
