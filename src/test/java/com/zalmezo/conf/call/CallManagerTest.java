package com.zalmezo.conf.call;

import static org.junit.Assert.assertEquals;
import static testutil.Eventually.until;

import com.google.gson.JsonObject;
import com.zalmezo.conf.data.CallInfo;
import com.zalmezo.conf.request.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    private DeviceStandIn device;
    /**
     * A new Recorder for each test instance, added in setUp, so its list holds only this test's
     * events.
     */
    private final Recorder recorder = new Recorder();
    /**
     * Requests here pass null callbacks; their outcomes are read from the manager's callbacks
     * instead.
     */
    private final Call call = new Call();

    @Before
    public void setUp() throws Exception {
        device = Device.withAsyncEvent();
        CallManager.getInstance().addCallback(recorder);
    }

    @Test
    public void outgoingAndIncomingCallsMoveTheState() {
        CallManager manager = CallManager.getInstance();
        call.dial("sip:bob@far.example", Call.RATE_DEFAULT, null, null, null);
        awaitState(CallManager.CallState.SETUP_CALL, "onCallOut");
        // The id comes from the manager's current call info, since dial is given no callback.
        String outgoing = manager.getCallState().getCallInfo().id;
        call.hangup(outgoing, null);
        awaitState(CallManager.CallState.IDLE, "onCleared");
        // After clearing, the manager still holds the cleared call's info.
        assertEquals(outgoing, manager.getCallState().getCallInfo().id);

        String incoming = device.incomingCall("sip:alice@far.example");
        awaitState(CallManager.CallState.RING, "onCallIn");
        call.answer(incoming, null);
        awaitState(CallManager.CallState.ESTABLISH, "onEstablish");
        call.hangup(incoming, null);
        awaitState(CallManager.CallState.IDLE, "onCleared");
        // Two onCleared entries, one for each call.
        assertEquals(List.of("onCallOut", "onCleared", "onCallIn", "onEstablish", "onCleared"), recorder.calls);
    }

    @Test
    public void errorsKeepTheRawValueAndTheStateWhileAMissedCallEndsIt() {
        device.incomingCall("sip:carol@far.example");
        awaitState(CallManager.CallState.RING, "onCallIn");
        JsonObject v = new JsonObject();
        v.addProperty("reason", "busy here");
        device.queue("CallCore", "errors", v);
        until("onError", () -> recorder.calls.contains("onError"));
        // The CallInfo keeps the whole event body, as JSON text, in endReason, and the event name
        // "errors".
        assertEquals(v.toString(), recorder.last.endReason);
        assertEquals("errors", recorder.last.event);
        // An error leaves the state unchanged, while the missed_call event below ends the ringing
        // call.
        assertEquals(CallManager.CallState.RING, CallManager.getInstance().getCallState());

        device.queue("CallCore", "missed_call", new JsonObject());
        awaitState(CallManager.CallState.IDLE, "onMissed");
    }

    /**
     * Counting before the wait means a callback seen earlier, such as the first onCleared, does
     * not satisfy it; both a new callback and the expected state are needed.
     */
    private void awaitState(CallManager.CallState state, String callback) {
        int before = recorder.count(callback);
        until(callback, () -> recorder.count(callback) > before && CallManager.getInstance().getCallState() == state);
    }

    static class Recorder implements CallManager.Callback {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so a write from a callback's thread is seen by the test thread.
         */
        volatile CallInfo last;

        int count(String name) {
            return Collections.frequency(calls, name);
        }

        /**
         * Sets last before adding the name, so once a wait sees the name, last already holds that
         * event's info.
         */
        private void record(String name, CallInfo info) {
            last = info;
            calls.add(name);
        }

        @Override
        public void onCallIn(CallInfo callInfo) {
            record("onCallIn", callInfo);
        }

        @Override
        public void onCallOut(CallInfo callInfo) {
            record("onCallOut", callInfo);
        }

        @Override
        public void onCancelByLocal(CallInfo callInfo) {
            record("onCancelByLocal", callInfo);
        }

        @Override
        public void onCancelByRemote(CallInfo callInfo) {
            record("onCancelByRemote", callInfo);
        }

        @Override
        public void onEstablish(CallInfo callInfo) {
            record("onEstablish", callInfo);
        }

        @Override
        public void onMissed(CallInfo callInfo) {
            record("onMissed", callInfo);
        }

        @Override
        public void onCleared(CallInfo callInfo) {
            record("onCleared", callInfo);
        }

        @Override
        public void onError(CallInfo callInfo) {
            record("onError", callInfo);
        }
    }
}
