/*
 * Wraps a string as an OkHttp request body whose content type is JSON in UTF-8, and writes the
 * text to the sink unchanged.
 */
package com.zalmezo.utility.request;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body that sends the given string as JSON.
 */
public class JsonRequestBody extends RequestBody {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String body;

    public JsonRequestBody(String body) {
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        return JSON;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // writeUtf8 encodes the text as UTF-8 to match the charset given in contentType.
        sink.writeUtf8(body);
    }
}
