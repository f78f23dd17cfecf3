package com.zalmezo.conf.asyncevent.base;

import android.os.Looper;

/**
 * Lets AsyncEvent.init take another EventLoop than the default HttpEventLoop.
 */
public interface EventLoopFactory {
    EventLoop newEventLoop(Looper looper, EventLoop.Callback callback);
}
