package com.zalmezo.utility.request;

import java.util.List;
import java.util.Map;

/**
 * One HTTP answer: status code, headers and the whole body as text.
 */
public class HttpResponse {

    public final int code;
    public final Map<String, List<String>> headers;
    public final String body;

    public HttpResponse(int code, Map<String, List<String>> headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }
}
