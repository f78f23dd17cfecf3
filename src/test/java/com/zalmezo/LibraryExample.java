package com.zalmezo;

import static testutil.Eventually.until;

import com.zalmezo.conf.asyncevent.AudioObservable;
import com.zalmezo.conf.asyncevent.base.AsyncEvent;
import com.zalmezo.conf.call.CallManager;
import com.zalmezo.conf.data.CallInfo;
import com.zalmezo.conf.request.Audio;
import com.zalmezo.conf.request.Call;
import com.zalmezo.utility.request.RequestException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

/**
 * The library as a GUI app uses it, against the stand-in for the device's web service:
 * mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Every call callback appends its CallInfo here, so the list's size counts the call events
     * seen so far.
     */
    private final List<CallInfo> calls = new ArrayList<>();

    @Test
    public void run() throws Exception {
        DeviceStandIn device = DeviceStandIn.start();
        // AsyncEvent first: the observables subscribe through it when they are created.
        AsyncEvent.getInstance().init();
        // The device counts the qids it hands out, so a count above zero shows the event loop has
        // reached it.
        until("the event loop", () -> device.qidsIssued() > 0);

        CallManager.getInstance().addCallback(new CallManager.Callback() {
            public void onCallIn(CallInfo info) { print("call in", info); }
            public void onCallOut(CallInfo info) { print("call out", info); }
            public void onCancelByLocal(CallInfo info) { print("cancelled here", info); }
            public void onCancelByRemote(CallInfo info) { print("cancelled there", info); }
            public void onEstablish(CallInfo info) { print("established", info); }
            public void onMissed(CallInfo info) { print("missed", info); }
            public void onCleared(CallInfo info) { print("cleared", info); }
            public void onError(CallInfo info) { print("error", info); }
        });
        AudioObservable.getInstance().volumeIn.observeForever(volume -> System.out.println("volume in: " + volume));

        Call call = new Call();
        // This callback only reports the outcome of the dial request; call progress arrives
        // through the CallManager callback above.
        call.dial("sip:bob@far.example", Call.RATE_DEFAULT, null, null, new Call.Callback() {
            @Override
            public void onSuccess() {
                System.out.println("dial sent");
            }

            @Override
            public void onFail(RequestException e) {
                System.out.println("dial failed: " + e.getMessage());
            }
        });
        // The first call event carries the id that the hang-up below needs.
        until("the call", () -> !calls.isEmpty());
        call.hangup(calls.get(0).id, null);
        // A second call event shows the hang-up reached the device and came back as an event.
        until("the hang-up", () -> calls.size() == 2);
        new Audio().incIn();
        // incIn takes no callback, so its effect shows only when the volumeIn observable gets a
        // value.
        until("the volume", () -> AudioObservable.getInstance().volumeIn.getValue() != null);
    }

    /**
     * Prints the event with the manager's current state, then records it for the waits in run.
     */
    private void print(String what, CallInfo info) {
        System.out.println(what + ": call " + info.id + ", state " + CallManager.getInstance().getCallState());
        calls.add(info);
    }
}
