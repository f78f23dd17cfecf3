/*
 * Tracks input and output volume and mute state as LiveData, fed from two sources. One is pushed
 * events for the topics listed in getTopics, which processEvent handles. The other is update, a
 * query that reads the current gain settings. A single shared instance comes from getInstance.
 * Every value is set with postValue, so any thread may write it and observers receive it on the
 * main thread.
 */
package com.zalmezo.conf.asyncevent;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.zalmezo.conf.asyncevent.base.BaseObservable;
import com.zalmezo.conf.request.Audio;
import com.zalmezo.utility.request.Request;
import com.zalmezo.utility.request.RequestException;

import java.util.List;

public class AudioObservable extends BaseObservable {
    private static final AudioObservable instance = new AudioObservable();

    private final Audio audio = new Audio();

    public static AudioObservable getInstance() {
        return instance;
    }

    public final MutableLiveData<Integer> volumeIn = new MutableLiveData<>();
    public final MutableLiveData<Integer> volumeOut = new MutableLiveData<>();
    public final MutableLiveData<Boolean> muteIn = new MutableLiveData<>();
    public final MutableLiveData<Boolean> muteOut = new MutableLiveData<>();

    @Override
    protected List<Pair<String, String>> getTopics() {
        // Adds to the base class's topic list rather than replacing it.
        List<Pair<String, String>> list = super.getTopics();

        list.add(pair(Service.VOLUME_IN, Event.VALUE));
        list.add(pair(Service.VOLUME_OUT, Event.VALUE));
        // Mute on and mute off are separate topics, so AudioIn and AudioOut each appear twice.
        list.add(pair(Service.AUDIO_IN, Event.MUTE_ON));
        list.add(pair(Service.AUDIO_OUT, Event.MUTE_ON));
        list.add(pair(Service.AUDIO_IN, Event.MUTE_OFF));
        list.add(pair(Service.AUDIO_OUT, Event.MUTE_OFF));
        return list;
    }

    @Override
    protected void processEvent(String service, String event, JsonObject object) {
        // For AudioIn and AudioOut the event alone decides mute; for example, AudioIn with MuteOff
        // posts false to muteIn. Any event other than MuteOn counts as unmuted.
        switch (service) {
            case Service.AUDIO_IN:
                muteIn.postValue(event.equals(Event.MUTE_ON));
                break;
            case Service.AUDIO_OUT:
                muteOut.postValue(event.equals(Event.MUTE_ON));
                break;

            case Service.VOLUME_IN:
                // Expects the payload as {"v": {"volume": n}} and reads the volume as an int.
                volumeIn.postValue(object.get("v").getAsJsonObject().get("volume").getAsInt());
                break;

            case Service.VOLUME_OUT:
                volumeOut.postValue(object.get("v").getAsJsonObject().get("volume").getAsInt());
                break;
        }
    }

    /**
     * Queries the input and output settings separately and scans each list for its gain key.
     * Unlike events, each setting entry holds the number directly under v. A gain of 0 is also
     * posted as muted: output-gain 0 gives volumeOut 0 and muteOut true, while 12 gives 12 and
     * false. A failure is only printed and leaves the LiveData unchanged.
     */
    public void update() {
        log.d("update");
        audio.getInSetting(new Request.Req.Callback<List<JsonObject>>() {
            @Override
            public void onSuccess(List<JsonObject> data) {
                for (JsonObject obj : data) {
                    if (obj.get("k").getAsString().equals("input-gain")) {
                        int volume = obj.get("v").getAsInt();
                        volumeIn.postValue(volume);
                        muteIn.postValue(volume == 0);
                    }
                }
            }

            @Override
            public void onFail(RequestException e) {
                e.printStackTrace();
            }
        });

        audio.getOutSetting(new Request.Req.Callback<List<JsonObject>>() {
            @Override
            public void onSuccess(List<JsonObject> data) {
                for (JsonObject obj : data) {
                    if (obj.get("k").getAsString().equals("output-gain")) {
                        int volume = obj.get("v").getAsInt();
                        volumeOut.postValue(volume);
                        muteOut.postValue(volume == 0);
                    }
                }
            }

            @Override
            public void onFail(RequestException e) {
                e.printStackTrace();
            }
        });
    }

    public static class Service {
        public static final String VOLUME_IN = "VolumeIn";
        public static final String VOLUME_OUT = "VolumeOut";
        public static final String AUDIO_IN = "AudioIn";
        public static final String AUDIO_OUT = "AudioOut";
    }

    public static class Event {
        public static final String VALUE = "Value";
        public static final String MUTE_ON = "MuteOn";
        public static final String MUTE_OFF = "MuteOff";
    }
}
