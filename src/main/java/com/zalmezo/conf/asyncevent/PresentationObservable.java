/*
 * Listens for Presentation Status events and publishes each status to the receive or transmit
 * LiveData according to its role field.
 */
package com.zalmezo.conf.asyncevent;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.zalmezo.conf.asyncevent.base.BaseObservable;
import com.zalmezo.conf.data.PresentationStatus;

import java.util.List;

public class PresentationObservable extends BaseObservable {
    private static final PresentationObservable instance = new PresentationObservable();

    public static PresentationObservable getInstance() {
        return instance;
    }

    public final MutableLiveData<PresentationStatus> receive = new MutableLiveData<>();
    public final MutableLiveData<PresentationStatus> transmit = new MutableLiveData<>();

    @Override
    protected List<Pair<String, String>> getTopics() {
        List<Pair<String, String>> list = super.getTopics();
        list.add(pair(Service.PRESENTATION, Event.STATUS));
        return list;
    }

    @Override
    protected void processEvent(String service, String event, JsonObject object) {
        // Switches on the event alone, since only one topic is listed.
        switch (event) {
            case Event.STATUS: {
                // The payload's v object becomes a PresentationStatus. A role other than receive
                // or transmit posts nothing, so both LiveData keep their last value.
                PresentationStatus status = gson.fromJson(object.get("v"), PresentationStatus.class);
                if (status.role.equals("receive")) {
                    receive.postValue(status);
                } else if (status.role.equals("transmit")) {
                    transmit.postValue(status);
                }
                break;
            }
        }
    }

    public static class Service {
        public static final String PRESENTATION = "Presentation";
    }

    public static class Event {
        public static final String STATUS = "Status";
    }
}
