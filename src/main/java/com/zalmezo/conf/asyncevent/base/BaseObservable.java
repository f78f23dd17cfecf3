package com.zalmezo.conf.asyncevent.base;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalmezo.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the observables. On creation it subscribes each of its topics with AsyncEvent, so
 * AsyncEvent.init must have run first. Every event it receives goes to processEvent.
 */
public abstract class BaseObservable implements AsyncEvent.Subscriber {

    protected final Logger log = Logger.get(this);
    protected final Gson gson = new Gson();

    protected BaseObservable() {
        for (Pair<String, String> topic : getTopics()) {
            AsyncEvent.getInstance().subscribe(this, topic.first, topic.second);
        }
    }

    /**
     * A new list on every call, so subclasses add their own topics to it.
     */
    protected List<Pair<String, String>> getTopics() {
        return new ArrayList<>();
    }

    protected Pair<String, String> pair(String service, String event) {
        return new Pair<>(service, event);
    }

    protected abstract void processEvent(String service, String event, JsonObject object);

    @Override
    public String getId() {
        return getClass().getName();
    }

    @Override
    public void onEvent(String service, String event, JsonObject obj) {
        processEvent(service, event, obj);
    }
}
