/*
 * Base class for API clients. Subclasses supply the HttpRequest, host and port, and the get, post
 * and put helpers pass these with a path to HttpRequest.requestAsync. The protected builders wrap
 * a typed or data-less callback into an HttpRequest.Callback that parses the 2xx body as a JSON
 * object and asks the subclass, through checkResponseBody, whether the body reports success. If it
 * does, the body is converted; if not, the error text comes from getErrorMessageFromBody. Parsing
 * runs on the OkHttp thread, and only the final callback is posted to the given Handler, or to the
 * main looper when none is given.
 */
package com.zalmezo.utility.request;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmezo.utility.Logger;
import com.zalmezo.utility.converter.Converter;

import java.util.Map;

public abstract class Request {

    public static class Req {

        public interface CallbackNoData {

            void onSuccess();

            void onFail(RequestException e);

        }

        public interface Callback<D> {

            void onSuccess(D data);

            void onFail(RequestException exception);

        }
    }

    /**
     * Shared by all subclasses; it posts to the main thread.
     */
    protected final static Handler defaultHandler = new Handler(Looper.getMainLooper());

    protected static final Gson gson = new Gson();

    /**
     * Uses the runtime subclass's simple name as the module.
     */
    protected final Logger log = Logger.get(this);

    protected abstract HttpRequest getHttpRequest();

    protected abstract String getHost();

    protected abstract int getPort();

    /**
     * Returns false when a parsed body describes an application-level failure even though the
     * status was 2xx.
     */
    public abstract boolean checkResponseBody(@NonNull JsonObject body);

    @NonNull
    public abstract String getErrorMessageFromBody(@NonNull JsonObject body);

    //---------------------------------------------------------------------------------------
    // GET

    public final void get(@NonNull String path,
                 @Nullable Map<String, Object> params,
                 @Nullable Map<String, String> headers,
                 @Nullable HttpRequest.Callback callback) {
        getHttpRequest().requestAsync("GET", getHost(), getPort(), path, params, headers, null, callback);
    }

    public final void get(@NonNull String path, @Nullable Map<String, Object> params, @Nullable HttpRequest.Callback callback) {
        getHttpRequest().requestAsync("GET", getHost(), getPort(), path, params, null, callback);
    }

    /**
     * With no callback the response is closed unread, and failures are not reported anywhere.
     */
    public final void getNoCallback(@NonNull String path, @Nullable Map<String, Object> params) {
        get(path, params, null);
    }

    //----------------------------------------------------------------------------------------
    // POST

    public final void post(@NonNull String path,
                           @Nullable Map<String, Object> params,
                           @Nullable Map<String, String> headers,
                           @Nullable String body,
                           @Nullable HttpRequest.Callback callback) {
        getHttpRequest().requestAsync("POST", getHost(), getPort(), path, params, headers, body, callback);
    }

    public final void post(@NonNull String path,
                           @Nullable Map<String, Object> params,
                           @Nullable String body,
                           @Nullable HttpRequest.Callback callback) {
        getHttpRequest().requestAsync("POST", getHost(), getPort(), path, params, body, callback);
    }

    public final void postNoCallback(@NonNull String path,
                                     @Nullable Map<String, Object> params,
                                     @Nullable String body) {
        post(path, params, body, null);
    }

    public final void post(@NonNull String path,
                           @Nullable Map<String, Object> params,
                           @NonNull JsonObject body,
                           @Nullable HttpRequest.Callback callback) {
        // The JSON object is serialized with toString and sent as the text body.
        getHttpRequest().requestAsync("POST", getHost(), getPort(), path, params, body.toString(), callback);
    }

    public final void postNoCallback(@NonNull String path,
                                     @Nullable Map<String, Object> params,
                                     @NonNull JsonObject body) {
        post(path, params, body, null);
    }

    //----------------------------------------------------------------------------------------
    //PUT

    public final void put(@NonNull String path,
                          @Nullable Map<String, Object> params,
                          @Nullable Map<String, String> headers,
                          @Nullable String body,
                          @Nullable HttpRequest.Callback callback) {
        getHttpRequest().requestAsync("PUT", getHost(), getPort(), path, params, headers, body, callback);
    }


    //========================================================================================
    // utils


    //---------------------------------------------------------------------------------------
    // call back with data
    protected <T> HttpRequest.Callback buildCallbackForTargetType(
            final String url,
            final Converter<T> converter,
            final Handler handler,
            @Nullable final Req.Callback<T> callback
    ) {
        // Example: a body that passes checkResponseBody is converted and onSuccess runs on
        // cbHandler. A body that fails it yields onFail with the message "url: <url>, <error>" and
        // the error text alone as the request message.
        final Handler cbHandler = handler == null ? defaultHandler : handler;

        return new HttpRequest.Callback() {

            @Override
            public void onSuccess(HttpResponse response) {
                // Without a typed callback the body is not even parsed.
                if (callback == null)
                    return;
                try {
                    if (response.body == null) {
                        cbHandler.post(() -> callback.onFail(
                                new RequestException("Response body is null.", response)
                        ));
                        return;
                    }
                    // Non-object JSON, such as an array, throws here and ends in the catch as
                    // onFail.
                    JsonObject body = JsonParser.parseString(response.body).getAsJsonObject();
                    if (!checkResponseBody(body)) {
                        String error = getErrorMessageFromBody(body);
                        cbHandler.post(() -> callback.onFail(
                                new RequestException("url: " + url + ", " + error, error, response)
                        ));
                        return;
                    }
                    // Exceptions from the converter are caught below as well and delivered through
                    // onFail with the response attached.
                    T t = converter.convert(body);
                    cbHandler.post(() -> callback.onSuccess(t));
                } catch (Exception e) {
                    log.e("Error while parsing response from url: ", url, ", body: ", response.body);
                    cbHandler.post(() -> callback.onFail(
                            new RequestException(e, response)
                    ));
                }
            }

            @Override
            public void onFail(RequestException e) {
                // Non-2xx statuses and transport failures arrive here. They are logged even when
                // no callback is set, then forwarded unchanged.
                log.e("Failed to call: ", url, ", reason: ", e.getMessage());
                if (callback == null)
                    return;
                cbHandler.post(() -> callback.onFail(e));
            }
        };
    }

    protected <T> HttpRequest.Callback buildCallbackForTargetType(
            String url,
            Converter<T> converter,
            @Nullable Req.Callback<T> callback
    ) {
        // A null handler selects the main-thread defaultHandler.
        return buildCallbackForTargetType(url, converter, null, callback);
    }

    //---------------------------------------------------------------------------------------
    // call back with no data
    protected HttpRequest.Callback buildCallbackForNoData(
            String url,
            Handler handler,
            @Nullable Req.CallbackNoData callback
    ) {
        return new HttpRequest.Callback() {

            @Override
            public void onSuccess(HttpResponse response) {
                if (callback == null)
                    return;
                final Handler finalHandler = handler == null ? defaultHandler : handler;
                try {
                    // A missing or empty body counts as success without calling checkResponseBody.
                    if (response.body == null || response.body.isEmpty())
                        finalHandler.post(callback::onSuccess);
                    else {
                        // Otherwise the body must be a JSON object; plain text ends in the catch
                        // as a failure.
                        JsonObject body = JsonParser.parseString(response.body).getAsJsonObject();
                        if (checkResponseBody(body))
                            finalHandler.post(callback::onSuccess);
                        else {
                            String error = getErrorMessageFromBody(body);
                            finalHandler.post(() -> callback.onFail(
                                    new RequestException("url: " + url + ", " + error, error, response)
                            ));
                        }
                    }
                } catch (Exception e) {
                    log.e("Error while parsing response from url: ", url, ", body: ", response.body);
                    finalHandler.post(() -> callback.onFail(new RequestException(e, response)));
                }
            }

            @Override
            public void onFail(RequestException e) {
                log.e("Failed to call: ", url, ", reason: ", e.getMessage());
                if (callback == null)
                    return;
                // Chosen per call, as in onSuccess, so a null handler again means the main thread.
                final Handler finalHandler = handler == null ? defaultHandler : handler;
                finalHandler.post(() -> callback.onFail(e));

            }
        };
    }

    protected HttpRequest.Callback buildCallbackForNoData(
            String url,
            Req.CallbackNoData callback
    ) {
        return buildCallbackForNoData(url, null, callback);
    }
}
