/*
 * Holds GK, SIP and VILIN registration status as LiveData. The fields are filled from three
 * sources: status events, direct calls to onGKRegisterChanged and onSIPRegisterChanged, and the
 * three queries that update starts. All of these post to the same fields, so observers see
 * whichever value was posted last.
 */
package com.zalmezo.conf.asyncevent;

import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.zalmezo.conf.asyncevent.base.BaseObservable;
import com.zalmezo.conf.data.RegisterData;
import com.zalmezo.conf.request.Account;
import com.zalmezo.utility.request.Request;
import com.zalmezo.utility.request.RequestException;

import java.util.List;

public class RegisterObservable extends BaseObservable {
    private static final RegisterObservable instance = new RegisterObservable();

    private final Account account = new Account();

    public static RegisterObservable getInstance() {
        return instance;
    }

    public final MutableLiveData<RegisterData> gkStatus = new MutableLiveData<>();
    public final MutableLiveData<RegisterData> sipStatus = new MutableLiveData<>();

    public final MutableLiveData<RegisterData> vilinStatus = new MutableLiveData<>();

    @Override
    public List<Pair<String, String>> getTopics() {
        List<Pair<String, String>> list = super.getTopics();
        list.add(pair(Service.GK, Event.STATUS_CHANGE));
        list.add(pair(Service.SIP, Event.STATUS_CHANGE));
        list.add(pair(Service.VILIN, Event.STATUS_CHANGE));
        return list;
    }

    @Override
    protected void processEvent(String service, String event, JsonObject object) {
        // Parses v into RegisterData before looking at the service. All three topics share the
        // status event, so only the service name picks the field to post to.
        JsonObject value = object.getAsJsonObject("v");
        RegisterData status = gson.fromJson(value, RegisterData.class);
        switch (service) {
            case Service.VILIN:
                vilinStatus.postValue(status);
                break;
            case Service.GK:
                gkStatus.postValue(status);
                break;
            case Service.SIP:
                sipStatus.postValue(status);
                break;
        }
    }

    /**
     * Lifecycle-bound: LiveData drops the observer when the owner is destroyed.
     */
    public void observeGKStatusChanged(LifecycleOwner lifecycleOwner, Observer<RegisterData> observer) {
        gkStatus.observe(lifecycleOwner, observer);
    }

    public void observeSIPStatusChanged(LifecycleOwner lifecycleOwner, Observer<RegisterData> observer) {
        sipStatus.observe(lifecycleOwner, observer);
    }

    /**
     * Sets the GK status from outside the event stream; observers see it the same way as an update
     * driven by an event.
     */
    public void onGKRegisterChanged(RegisterData data) {
        gkStatus.postValue(data);
    }

    public void onSIPRegisterChanged(RegisterData data) {
        sipStatus.postValue(data);
    }

    /**
     * Starts three separate queries, each posting to its own field on success. A failure only
     * prints the stack trace and leaves that field as it was, so one failed query does not affect
     * the other two.
     */
    public void update() {
        log.d("update");

        account.getSipStatus(new Request.Req.Callback<RegisterData>() {
            @Override
            public void onSuccess(RegisterData data) {
                log.i("Update sip status succeeded");
                sipStatus.postValue(data);
            }

            @Override
            public void onFail(RequestException e) {
                e.printStackTrace();
            }
        });

        account.getGkStatus(new Request.Req.Callback<RegisterData>() {
            @Override
            public void onSuccess(RegisterData data) {
                log.i("Update gk status succeeded");
                gkStatus.postValue(data);
            }

            @Override
            public void onFail(RequestException e) {
                e.printStackTrace();
            }
        });

        account.getVilinStatus(new Request.Req.Callback<RegisterData>() {
            @Override
            public void onSuccess(RegisterData data) {
                log.i("Update vilin status succeeded");
                vilinStatus.postValue(data);
            }

            @Override
            public void onFail(RequestException e) {
                e.printStackTrace();
            }
        });
    }

    public static class Service {
        public static final String GK = "GK";
        public static final String SIP = "SIP";
        public static final String PARADISE = "Paradise";
        public static final String VILIN = "CloudVideo";
    }

    public static class Event {
        public static final String STATUS_CHANGE = "status";
        public static final String CONFIG_CHANGE = "ConfigChanged";
        public static final String RESULT = "result";
    }
}
