/*
 * Bridges a background event source to listeners in the same process. init starts a HandlerThread
 * named "AsyncEvent", builds an EventDistributor and an EventLoop on its looper, and starts the
 * loop. Each event the loop reports goes two ways: to the distributor under a "service/event"
 * topic, and to every registered Callback on that callback's own looper. subscribe and unsubscribe
 * hand their work to the distributor, so init must have run first. The single instance is created
 * lazily, with instanceLock guarding its creation.
 */
package com.zalmezo.conf.asyncevent.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zalmezo.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class AsyncEvent {

    private static final Object instanceLock = new Object();
    private static AsyncEvent instance;

    private final Logger log;

    private HandlerThread thread;
    private EventLoop loop;
    private EventDistributor distributor;
    /**
     * Global listeners that get every event whatever its topic; unlike subscribers, they are held
     * here and not in the distributor.
     */
    private final List<Callback> callbackList;

    private AsyncEvent() {
        log = Logger.get(this);
        callbackList = new ArrayList<>();
    }

    public static AsyncEvent getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AsyncEvent();
                }
            }
        }

        return instance;
    }

    /**
     * Builds the key that both subscribe and event delivery use, e.g. service "audio" and event
     * "mute" give "audio/mute". A subscriber only gets events whose topic matches its own exactly.
     */
    public static String generateTopic(String service, String event) {
        return service + "/" + event;
    }

    public void init() {
        init(new DefaultEventLoopFactory());
    }

    /**
     * Must run before subscribe or unsubscribe, because distributor is only created here. Each
     * call starts a new thread and loop.
     */
    public void init(EventLoopFactory loopFactory) {
        thread = new HandlerThread("AsyncEvent");
        thread.start();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                log.e("Thread: ", t.getName(), ", error: ", e);
            }
        });

        distributor = new EventDistributor(thread.getLooper());

        EventLoop.Callback loopCallback = new EventLoop.Callback() {
            @Override
            public void onEvent(final String service, final String event, final JsonObject obj) {
                log.d("onEvent, topic: ", service);
                // Topic delivery is only queued here, on the distributor's thread, so subscribers
                // run after this method returns.
                distributor.distributeEvent(generateTopic(service, event), obj);

                for (final Callback callback : callbackList) {
                    // A new Handler for each delivery posts onto the looper the callback returns,
                    // so each callback runs on its own thread and not on the caller's.
                    new Handler(callback.getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEvent(service, event, obj);
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        };
        loop = loopFactory.newEventLoop(thread.getLooper(), loopCallback);
        loop.start();
    }

    /**
     * A null handler makes the distributor run the callback on the AsyncEvent thread. The
     * subscriber's id is the key: subscribing again with the same id and topic is ignored, and
     * unsubscribe with that id removes it from every topic.
     */
    public void subscribe(final Subscriber sub, String service, String event, Handler handler) {
        String topic = generateTopic(service, event);
        log.d("subscribe", ", subscriber: ", sub.getId(), ", topic: ", topic);
        distributor.add(sub.getId(), topic, new EventDistributor.Callback() {
            @Override
            public void onEvent(JsonObject obj) {
                // Service and event are read back from the payload's "service" and "e" fields, and
                // either becomes "" if it is absent or not a string.
                sub.onEvent(getService(obj), getEvent(obj), obj);
            }
        }, handler);
    }

    public void subscribe(Subscriber sub, String service, String event) {
        subscribe(sub, service, event, null);
    }

    public void unsubscribe(Subscriber sub) {
        log.d("unsubscribe, id: ", sub.getId());
        distributor.remove(sub.getId());
    }

    public static String getService(JsonObject obj) {
        try {
            // Gson's get returns null for a missing member, so that case throws here and falls
            // into the catch.
            return obj.get("service").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getEvent(JsonObject obj) {
        try {
            return obj.get("e").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public void addCallback(Callback cb) {
        // Callbacks already present by equals are skipped, so one callback never gets the same
        // event twice.
        if (callbackList.contains(cb)) {
            return;
        }
        this.callbackList.add(cb);
    }

    public void removeCallback(Callback cb) {
        this.callbackList.remove(cb);
    }

    /**
     * The no-argument init() uses this factory, so HttpEventLoop is the default event source.
     */
    private static class DefaultEventLoopFactory implements EventLoopFactory {
        @Override
        public EventLoop newEventLoop(Looper looper, EventLoop.Callback callback) {
            return new HttpEventLoop(looper, callback);
        }
    }

    public interface Subscriber {
        String getId();

        void onEvent(String service, String event, JsonObject obj);
    }

    public interface Callback {
        Looper getLooper();

        void onEvent(String service, String event, JsonObject obj);
    }

}
