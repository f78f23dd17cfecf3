package com.zalmezo.conf.asyncevent;

import static org.junit.Assert.assertEquals;
import static testutil.Eventually.until;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.zalmezo.conf.data.AccountData;
import com.zalmezo.conf.data.RegisterData;
import com.zalmezo.conf.request.Account;
import com.zalmezo.conf.request.Audio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import standin.DeviceStandIn;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class ObservablesTest {

    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        device = Device.withAsyncEvent();
    }

    @Test
    public void audioFollowsVolumeAndMuteEventsAndUpdateReadsTheGains() {
        AudioObservable observable = AudioObservable.getInstance();
        Audio audio = new Audio();
        audio.incIn();
        // incIn raises the input gain one step, and the volume event reports it as 9; decOut
        // lowers the output one step, to 7.
        awaitValue(observable.volumeIn, 9);
        audio.decOut();
        awaitValue(observable.volumeOut, 7);
        audio.muteIn();
        awaitValue(observable.muteIn, true);
        audio.muteOut();
        awaitValue(observable.muteOut, true);
        // A second muteOut turns the output back on, so muteOut toggles rather than sets.
        audio.muteOut();
        awaitValue(observable.muteOut, false);

        // Nulling the values first makes the waits below depend on update: without it volumeOut
        // already holds 7 and its wait would pass at once.
        observable.volumeIn.setValue(null);
        observable.volumeOut.setValue(null);
        observable.update();
        // The input is muted, so its gain reads 0.
        awaitValue(observable.volumeIn, 0);
        awaitValue(observable.volumeOut, 7);
        assertEquals(true, observable.muteIn.getValue());
        assertEquals(false, observable.muteOut.getValue());
    }

    @Test
    public void presentationStatusGoesToReceiveOrTransmitByRole() {
        PresentationObservable observable = PresentationObservable.getInstance();
        // Events are routed into receive or transmit by their role field.
        device.queue("Presentation", "Status", presentation("receive", "on"));
        device.queue("Presentation", "Status", presentation("transmit", "off"));
        until("both roles", () -> observable.receive.getValue() != null && observable.transmit.getValue() != null);
        assertEquals("on", observable.receive.getValue().status);
        assertEquals("off", observable.transmit.getValue().status);

        // A role that is neither is dropped. The receive marker queued after it shows that the
        // "other" event has been handled by the time transmit is checked again, relying on events
        // arriving in queue order.
        device.queue("Presentation", "Status", presentation("other", "dropped"));
        device.queue("Presentation", "Status", presentation("receive", "marker"));
        until("the marker", () -> observable.receive.getValue().status.equals("marker"));
        assertEquals("off", observable.transmit.getValue().status);
    }

    @Test
    public void registerFollowsStatusEventsAndUpdateAsksTheDevice() {
        RegisterObservable observable = RegisterObservable.getInstance();
        device.queue("GK", "status", status("registering"));
        // statusOf gives "" until the first value arrives, so equals is never called on null.
        until("GK status", () -> statusOf(observable.gkStatus).equals("registering"));

        // An enabled SIP account registers, and the device says so with a SIP/status event.
        AccountData account = new AccountData();
        account.acc_type = "sip";
        account.enabled = true;
        new Account().add(account, null);
        until("SIP status", () -> statusOf(observable.sipStatus).equals("registered"));

        // So does an enabled CloudVideo account, with a CloudVideo/status event.
        AccountData cloudVideo = new AccountData();
        cloudVideo.acc_type = "cloudvideo";
        cloudVideo.enabled = true;
        new Account().add(cloudVideo, null);
        // The CloudVideo status lands in vilinStatus.
        until("CloudVideo status", () -> statusOf(observable.vilinStatus).equals("registered"));

        // As in the audio test, nulling first makes the waits see the values that update fetches.
        observable.gkStatus.setValue(null);
        observable.sipStatus.setValue(null);
        observable.vilinStatus.setValue(null);
        observable.update();
        until("all three", () -> observable.gkStatus.getValue() != null && observable.sipStatus.getValue() != null
                && observable.vilinStatus.getValue() != null);
        // update reads the device's own GK state, which is unregistered, not the "registering" the
        // queued event claimed; that event only set the observable.
        assertEquals("unregistered", statusOf(observable.gkStatus));
        assertEquals("registered", statusOf(observable.sipStatus));
        assertEquals("registered", statusOf(observable.vilinStatus));
    }

    @Test
    public void guiStatusReachesEachCallbackInRegistrationOrder() {
        ReportGuiStatusObservable observable = ReportGuiStatusObservable.getInstance();
        // Synchronized because the callbacks add to it while the test polls it.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        observable.observeReportGuiStatus(() -> calls.add("first"));
        observable.observeReportGuiStatus(() -> calls.add("second"));
        // A GUI/Status event with no body still reaches each callback.
        device.queue("GUI", "Status", null);
        until("both callbacks", () -> calls.size() == 2);
        assertEquals(List.of("first", "second"), calls);
    }

    /**
     * Objects.equals lets the wait keep polling while the value is still null instead of throwing.
     */
    private static <T> void awaitValue(MutableLiveData<T> data, T value) {
        until("the value " + value, () -> Objects.equals(data.getValue(), value));
    }

    /**
     * Gives "" for a missing value so the waits above can call equals before any status arrives.
     */
    private static String statusOf(MutableLiveData<RegisterData> data) {
        RegisterData value = data.getValue();
        return value == null ? "" : value.status;
    }

    /**
     * Builds a Presentation/Status event body whose role picks the target observable.
     */
    private static JsonObject presentation(String role, String status) {
        JsonObject v = new JsonObject();
        v.addProperty("role", role);
        v.addProperty("status", status);
        return v;
    }

    private static JsonObject status(String status) {
        JsonObject v = new JsonObject();
        v.addProperty("status", status);
        return v;
    }
}
