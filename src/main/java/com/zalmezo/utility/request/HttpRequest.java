/*
 * Sends HTTP calls through one OkHttp client built in the constructor and turns each reply into an
 * HttpResponse. A call is built either from a host, port, path and query map or from a full URL,
 * and buildRequest applies the body rules to both. request then runs the call on the calling
 * thread, while the requestAsync overloads queue it on the shared dispatcher. enqueueRequest sends
 * 2xx replies to onSuccess and sends network errors, unreadable bodies and every other status to
 * onFail. The same dispatcher is what clear uses to cancel everything in flight.
 */
package com.zalmezo.utility.request;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalmezo.utility.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;

public class HttpRequest {

    /**
     * Built at verbose level, so every message passed to it reaches Logcat.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Logger log = Logger.get(this, Logger.LEVEL_VERBOSE);

    /**
     * Milliseconds; the same value is used for the connect, read and write timeouts.
     */
    public static final int DEFAULT_TIMEOUT = 10000;

    public static final int DEFAULT_MAX_CONCURRENT_REQUEST = 16;

    private final Dispatcher dispatcher = new Dispatcher();

    /**
     * The platform default, used to decode every response body whatever charset the server
     * declares.
     */
    public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    private final int timeOut;
    private final int maxConcurrentRequest;

    private final OkHttpClient client;

    public HttpRequest(int timeout, int maxConcurrentRequest, String username, String password) {
        this.timeOut = timeout;
        this.maxConcurrentRequest = maxConcurrentRequest;
        // Caps only the total number of concurrent asynchronous calls; OkHttp's per-host limit
        // keeps its default. Calls past either limit wait in the dispatcher queue.
        dispatcher.setMaxRequests(maxConcurrentRequest);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String s) {
                log.v(s);
            }
        });
        // With level NONE the interceptor prints nothing, so the bridge to log above stays silent
        // until this level is raised.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .addInterceptor(loggingInterceptor)
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        // Credentials are used only when both are non-null; the two-argument constructor passes
        // nulls, so its client has no authenticator.
        if (username != null && password != null) {
            // Answer authentication challenges with basic credentials.
            builder.authenticator(new Authenticator() {
                @Override
                public okhttp3.Request authenticate(Route route, Response response) {
                    // OkHttp calls this when the server challenges. It repeats the original
                    // request with a Basic Authorization header added, unless these credentials
                    // were already refused: then the 401 goes to the caller.
                    String credential = Credentials.basic(username, password);
                    if (credential.equals(response.request().header("Authorization")))
                        return null;
                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                }
            });
        }
        client = builder.build();
    }

    /**
     * Gives 10 second timeouts and at most 16 concurrent asynchronous calls.
     */
    public HttpRequest() {
        this(DEFAULT_TIMEOUT, DEFAULT_MAX_CONCURRENT_REQUEST);
    }

    public HttpRequest(int timeout, int maxConcurrentRequest) {
        this(timeout, maxConcurrentRequest, null, null);
    }

    private JsonRequestBody buildRequestBody(String body) {
        return new JsonRequestBody(body);
    }

    @NonNull
    private HttpUrl buildUrl(@NonNull String uriString,
                             int port,
                             @NonNull String path,
                             @Nullable Map<String, Object> params) {
        // A string without a scheme, such as "example.com", parses with no host, so the raw string
        // is taken as the host and the scheme falls back to http. When a host is found, any port
        // or path in uriString is ignored in favour of the port and path arguments.
        Uri uri = Uri.parse(uriString);
        uriString = uri.getHost() != null ? uri.getHost() : uriString;
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        // addPathSegments would turn a leading slash into an empty segment and give "//api";
        // stripping it makes "/api/v1" add just "api" and "v1".
        path = path.startsWith("/") ? path.substring(1) : path;
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.host(uriString).scheme(scheme).port(port).addPathSegments(path);
        if (params != null) {
            // Each value is sent through toString and must be non-null; HttpUrl percent-encodes
            // both keys and values.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        return urlBuilder.build();
    }

    @NonNull
    private HttpResponse buildResponse(@NonNull Response response) throws IOException {
        Map<String, List<String>> headerMap = null;
        // toMultimap keeps repeated headers as several list entries under one name.
        if (response.headers() != null)
            headerMap = response.headers().toMultimap();

        String body;
        if (response.body() != null) {
            // bytes() reads the whole body into memory and closes it, which also releases the
            // connection.
            body = new String(response.body().bytes(), DEFAULT_CHARSET);
            return new HttpResponse(response.code(),
                    headerMap,
                    body);
        } else {
            return new HttpResponse(response.code(),
                    headerMap,
                    null);
        }
    }

    private okhttp3.Request buildRequest(@NonNull String method,
                                                @NonNull String uriString,
                                                int port,
                                                @NonNull String path,
                                                @Nullable Map<String, Object> params,
                                                @Nullable Map<String, String> headers,
                                                @Nullable String body) {
        // The URL is assembled first and then handed to the full-URL overload as text, so both
        // ways of building a request share the body and header rules below.
        return buildRequest(method, buildUrl(uriString, port, path, params).toString(), headers, body);
    }


    private okhttp3.Request buildRequest(@NonNull String method,
                                                @NonNull String url,
                                                @Nullable Map<String, String> headers,
                                                @Nullable String body) {
        // Only the exact upper-case "GET" is checked here.
        if (method.equals("GET") && body != null)
            throw new IllegalArgumentException(
                    "Could not send GET request with body, this is forbidden by okhttp3.");
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

        requestBuilder.url(url);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addHeader appends rather than replaces, so a caller's own Accept or Connection
                // value is sent alongside the fixed ones added next.
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        requestBuilder.addHeader("Accept", "*/*");
        requestBuilder.addHeader("Connection", "keep-alive");

        // When a body is given, any method carries it, even DELETE. With no body, POST gets an
        // empty one and other methods get none. PUT and PATCH callers must therefore pass a body,
        // because OkHttp's method call throws IllegalArgumentException for them when the body is
        // null.
        if (body != null)
            requestBuilder.method(method, buildRequestBody(body));
        else if (method.equals("POST"))
            // POST requires a body, so send an empty one.
            requestBuilder.method(method, new RequestBody() {
                @Override
                public MediaType contentType() {
                    // A null content type means no Content-Type header is derived from this empty
                    // body.
                    return null;
                }

                @Override
                public void writeTo(@NonNull BufferedSink bufferedSink) throws IOException {
                }
            });
        else requestBuilder.method(method, null);

        return requestBuilder.build();
    }

    /**
     * Called on an OkHttp dispatcher thread, not the main thread; the callback builders in Request
     * move results onto a Handler.
     */
    public interface Callback {

        void onSuccess(HttpResponse response);

        void onFail(RequestException exception);
    }

    private void enqueueRequest(@NonNull okhttp3.Request request, @Nullable Callback callback)
            throws IllegalStateException {

        // enqueue returns at once, and later exactly one of the two methods below runs for the
        // call.
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Covers connection errors, timeouts and calls cancelled by clear.
                if (callback != null)
                    callback.onFail(new RequestException(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Building the response reads and closes the body; without a callback the response
                // is closed unread to free the connection.
                if (callback != null) {
                    try {
                        HttpResponse httpResponse = buildResponse(response);
                        // Example: a 204 goes to onSuccess, while a 404 or 500 becomes a
                        // RequestException carrying "Response code: 404" and the parsed response.
                        if (response.code() >= 200 && response.code() < 300)
                            callback.onSuccess(httpResponse);
                        else {
                            String body = httpResponse.body == null ? "" : httpResponse.body;
                            log.w("response: ", body);
                            callback.onFail(new RequestException(
                                    "Response code: " + response.code(),
                                    httpResponse));
                        }

                    } catch (IOException e) {
                        // A read failure here loses the status code, so the failure carries only
                        // the IOException.
                        log.w("Error while trying read response body, url: ", call.request().url());
                        callback.onFail(new RequestException(e));
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Cancels all queued and running requests.
     */
    public void clear() {
        log.i("clear");
        // Cancelled calls still report through onFailure, so each pending callback receives
        // onFail.
        dispatcher.cancelAll();
    }

    /**
     * Blocks the calling thread until the reply arrives, so it must be called off Android's main
     * thread. Every status code is returned as a response rather than thrown; only transport and
     * read errors throw IOException. No extra headers are sent.
     */
    public HttpResponse request(@NonNull String method,
                                @NonNull String uriString,
                                int port,
                                @NonNull String path,
                                @Nullable Map<String, Object> params,
                                @Nullable String body) throws IOException {

        okhttp3.Request request = buildRequest(method, uriString, port, path, params, null, body);

        Call call = client.newCall(request);

        // execute runs the call synchronously, and buildResponse consumes and closes the body.
        return buildResponse(call.execute());

    }

    public void requestAsync(@NonNull String url, @Nullable Callback callback) {
        log.v("requestAsync", ", url: ", url);
        // Sends a plain GET with only the fixed headers.
        requestAsync("GET", url, null, callback);
    }

    /**
     * Execute a request with full url and body.
     *
     * @param method   HTTP method.
     * @param url      Full url which we want to request.
     * @param body     Body as string, must be null for {@code "GET"}.
     * @param callback HTTP callback, the response will be return in callback.
     */
    public void requestAsync(@NonNull String method,
                             @NonNull String url,
                             @Nullable String body,
                             @Nullable Callback callback) {

        okhttp3.Request request = buildRequest(method, url, null, body);
        enqueueRequest(request, callback);
    }

    /**
     * Execute a request with domain, path; a map of query parameters and a body.
     *
     * @param method   HTTP method.
     * @param uri     Uri domain.
     * @param port     Specific sever's port.
     * @param path     Path to get specific resource.
     * @param params   Query parameters.
     * @param body     Body as string, must be null for {@code "GET"}.
     * @param callback HTTP callback, the response will be return in callback.
     */
    public void requestAsync(@NonNull String method,
                             @NonNull String uri,
                             int port,
                             @NonNull String path,
                             @Nullable Map<String, Object> params,
                             @Nullable String body,
                             @Nullable Callback callback) {
        // Sends no extra headers; otherwise it is identical to the overload below.
        okhttp3.Request request = buildRequest(method, uri, port, path, params, null, body);

        enqueueRequest(request, callback);
    }

    public void requestAsync(@NonNull String method,
                             @NonNull String uri,
                             int port,
                             @NonNull String path,
                             @Nullable Map<String, Object> params,
                             @Nullable Map<String, String> headers,
                             @Nullable String body,
                             @Nullable Callback callback) {
        okhttp3.Request request = buildRequest(method, uri, port, path, params, headers, body);

        enqueueRequest(request, callback);
    }
}
