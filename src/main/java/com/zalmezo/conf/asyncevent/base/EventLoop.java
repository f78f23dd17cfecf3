package com.zalmezo.conf.asyncevent.base;

import com.google.gson.JsonObject;

/**
 * Source of device events. start() begins polling and every event goes to the Callback.
 */
public interface EventLoop {

    boolean start();

    void stop();

    interface Callback {
        void onEvent(String service, String event, JsonObject obj);

        void onError(Throwable e);
    }
}
