/*
 * Keeps the latest call state from CallCore events and publishes it as a single LiveData of
 * CallInfo. Each event rebuilds the CallInfo from the payload's v object and tags it with the
 * event name, so observers tell the kind of change from callInfo.event. Observers can be tied to a
 * lifecycle, or registered for good, in which case they stay until removeCallInfoObserver is
 * called with the same instance.
 */
package com.zalmezo.conf.asyncevent;

import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalmezo.conf.asyncevent.base.BaseObservable;
import com.zalmezo.conf.data.CallInfo;

import java.util.List;

public class CallCoreObservable extends BaseObservable {
    private static final CallCoreObservable instance = new CallCoreObservable();

    private CallInfo callInfo = new CallInfo();
    private final MutableLiveData<CallInfo> callInfoMutableLiveData = new MutableLiveData<>();

    public void observeCallInfoChanged(LifecycleOwner owner, Observer<CallInfo> observer) {
        callInfoMutableLiveData.observe(owner, observer);
    }

    public void observeCallInfoChanged(Observer<CallInfo> observer) {
        callInfoMutableLiveData.observeForever(observer);
    }

    public void removeCallInfoObserver(Observer<CallInfo> observer) {
        callInfoMutableLiveData.removeObserver(observer);
    }

    @Override
    public List<Pair<String, String>> getTopics() {
        List<Pair<String, String>> list = super.getTopics();
        list.add(pair(Service.CALL_CORE, Event.SETUP_CALL_CALLING));
        list.add(pair(Service.CALL_CORE, Event.RING_CALL));
        list.add(pair(Service.CALL_CORE, Event.SETUP_CALL_CALLED));
        list.add(pair(Service.CALL_CORE, Event.ESTABLISHED_CALL));
        list.add(pair(Service.CALL_CORE, Event.CLEARED_CALL));
        list.add(pair(Service.CALL_CORE, Event.MISSED_CALL));
        list.add(pair(Service.CALL_CORE, Event.VIDEO_CALL));
        list.add(pair(Service.CALL_CORE, Event.ERRORS));
        return list;
    }

    @Override
    protected void processEvent(String service, String event, JsonObject json) {
        JsonObject object = json.getAsJsonObject("v");
        if (Event.ERRORS.equals(event)) {
            callInfo = new CallInfo();
            callInfo.endReason = object.toString();
        } else {
            callInfo = new Gson().fromJson(object, CallInfo.class);
        }
        // Set after deserializing, so this value replaces any event field that the payload
        // supplied.
        callInfo.event = event;
        // postValue keeps only the newest value when several arrive before the main thread runs,
        // so events in quick succession can reach observers as one.
        callInfoMutableLiveData.postValue(callInfo);
    }

    public static CallCoreObservable getInstance() {
        return instance;
    }

    public static class Service {
        public static final String CALL_CORE = "CallCore";
    }

    public static class Event {
        public static final String SETUP_CALL_CALLING = "setup_call_calling";
        public static final String RING_CALL = "ring_call";
        public static final String SETUP_CALL_CALLED = "setup_call_called";
        public static final String ESTABLISHED_CALL = "established_call";
        public static final String CLEARED_CALL = "cleared_call";
        public static final String MISSED_CALL = "missed_call";
        public static final String ERRORS = "errors";
        public static final String AUDIO_CALL = "audio_call";
        public static final String VIDEO_CALL = "video_call";
    }
}
