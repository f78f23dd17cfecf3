/*
 * Keeps a list of subscribers for each topic and delivers payloads to them. Every read and write
 * of the map happens inside a runnable posted to defaultHandler. As a result, add, remove and
 * distributeEvent take effect one at a time on the looper's thread, in the order they were called,
 * and the HashMap needs no lock. Delivery is posted once more, either to the subscriber's own
 * Handler or back onto defaultHandler.
 */
package com.zalmezo.conf.asyncevent.base;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zalmezo.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class EventDistributor {

    private final Logger log;

    private final Handler defaultHandler;

    /**
     * Maps each topic to its targets. A list stays in the map after it becomes empty;
     * distributeEvent treats an empty list the same as a missing one.
     */
    private final HashMap<String, List<EventTarget>> map;

    EventDistributor(Looper looper) {
        log = Logger.get(this);
        map = new HashMap<>();
        defaultHandler = new Handler(looper);
    }

    /**
     * The same id may be registered under several topics, but only once per topic. A repeat keeps
     * the first callback and handler.
     */
    void add(final String id, final String topic, final Callback callback, final Handler handler) {
        defaultHandler.post(new Runnable() {
            @Override
            public void run() {
                List<EventTarget> list = map.get(topic);
                if (list != null) {
                    // Check if the event target is already added.
                    for (EventTarget target : list) {
                        if (target.id.equals(id)) {
                            // Already exists.
                            log.w("EventTarget with id: ", id, " for topic: ", topic, " is already added.");
                            return;
                        }
                    }
                    // Add event target to the list.
                    list.add(new EventTarget(id, topic, callback, handler));
                } else {
                    // Create list of event targets for the topic.
                    list = new ArrayList<>();
                    list.add(new EventTarget(id, topic, callback, handler));
                    map.put(topic, list);
                }
            }
        });
    }

    void remove(final String id) {
        defaultHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the id from every topic's list. The break below ends only the scan of
                // the current list, and the outer loop goes on to the next topic.
                for (List<EventTarget> targets : map.values()) {
                    if (targets != null) {
                        for (EventTarget target : targets) {
                            // Stopping right after the removal means the for-each never advances
                            // over the list it has just changed.
                            if (id.equals(target.id)) {
                                targets.remove(target);
                                // Remove done.
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only this topic's list is searched, so the id stays registered under any other topic.
     */
    void remove(final String id, final String topic) {
        defaultHandler.post(new Runnable() {
            @Override
            public void run() {
                List<EventTarget> targetList = map.get(topic);
                if (targetList != null) {
                    for (EventTarget target : targetList) {
                        if (id.equals(target.id)) {
                            targetList.remove(target);
                            // Remove done.
                            return;
                        }
                    }
                }
            }
        });
    }

    void distributeEvent(final String topic, final JsonObject obj) {
        log.v("distributeEvent, topic: ", topic);
        // Because this is posted, an add called earlier is already in effect when the lookup runs,
        // so the new target gets the event.
        defaultHandler.post(new Runnable() {
            @Override
            public void run() {
                List<EventTarget> targetList = map.get(topic);
                if (targetList == null || targetList.size() == 0) {
                    log.d("No target to receive topic: ", topic);
                    return;
                }
                log.v("distributeEvent, target count: ", targetList.size());
                for (final EventTarget target : targetList) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            target.callback.onEvent(obj);
                        }
                    };
                    // Each callback is a separate post and never runs inside this loop; without a
                    // handler, it queues on defaultHandler behind this runnable.
                    if (target.handler == null) {
                        // Use internal handler to call callbacks if user does not specify a handler.
                        defaultHandler.post(r);
                    } else {
                        target.handler.post(r);
                    }
                }
            }
        });
    }

    void getEventTarget(String id) {

    }

    interface Callback {
        void onEvent(JsonObject obj);
    }

    /**
     * Holds one registration. The topic is stored, but lookups go through the map key.
     */
    private static class EventTarget {
        Callback callback;
        String id;
        String topic;
        Handler handler;

        EventTarget(String id, String topic, Callback callback, Handler handler) {
            this.id = id;
            this.topic = topic;
            this.callback = callback;
            this.handler = handler;
        }
    }

}
