/*
 * Exception for failed HTTP calls. It can carry the HttpResponse it came from and a separate
 * request message, such as the error text taken from a response body. Each getter falls back to a
 * default when there is no response, and printStackTrace logs the body before the usual trace.
 */
package com.zalmezo.utility.request;

import com.zalmezo.utility.Logger;

public class RequestException extends Exception {

    protected static final Logger log = Logger.get(RequestException.class);

    private HttpResponse response;

    private String requestMessage;

    public boolean hasResponse() {
        return response != null;
    }

    public int getResponseCode() {
        // -1 means there is no response, as after a network failure.
        return response != null ? response.code : -1;
    }

    public String getResponseBody() {
        return response != null ? response.body : null;
    }

    public boolean hasRequestMessage() {
        // An empty message counts as absent.
        return requestMessage != null && !requestMessage.isEmpty();
    }

    public String getRequestMessage(){
        return requestMessage;
    }

    public RequestException(Throwable cause, String requestMessage, HttpResponse response) {
        super(cause);
        this.requestMessage = requestMessage;
        this.response = response;
    }

    public RequestException(Throwable cause, HttpResponse response) {
        super(cause);
        this.response = response;
    }

    public RequestException(String message, String requestMessage, HttpResponse response) {
        super(message);
        this.requestMessage = requestMessage;
        this.response = response;
    }

    public RequestException(String message, HttpResponse response) {
        super(message);
        this.response = response;
    }

    public RequestException(String message) {
        super(message);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }

    @Override
    public void printStackTrace() {
        // Logged at debug level under the RequestException module; without a response the line
        // reads "RequestException - null".
        log.d(getResponseBody());
        super.printStackTrace();
    }
}
