package com.zalmezo.conf.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testutil.Eventually.sleep;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalmezo.conf.data.AccountData;
import com.zalmezo.conf.data.CallListData;
import com.zalmezo.conf.data.Codec;
import com.zalmezo.conf.data.ContactData;
import com.zalmezo.conf.data.RealtimeVolume;
import com.zalmezo.conf.data.RegisterData;
import com.zalmezo.utility.request.HttpRequest;
import com.zalmezo.utility.request.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.DeviceStandIn;
import testutil.Result;

/**
 * Each callback-form request class against the stand-in, each result read back.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        device = DeviceStandIn.start();
    }

    @Test
    public void accountsAreAddedEditedAndListedAndTheirSettingsReadBack() {
        Account account = new Account();
        // Two accounts of different types, so the typed getters can be told apart from get.
        run(r -> account.add(account("sip", "1001"), r));
        run(r -> account.add(account("h323", "2001"), r));
        // getSip gives only the SIP account, getH323 only the H.323 one, and get gives both.
        AccountData sip = accounts(account::getSip).get(0);
        assertEquals("1001", sip.user);
        assertEquals("h323", accounts(account::getH323).get(0).acc_type);
        assertEquals(2, accounts(account::get).size());
        sip.user = "1002";
        run(r -> account.edit(sip, r));
        assertEquals("1002", accounts(account::getSip).get(0).user);

        // With SIP and H.323 accounts enabled, SIP and GK status read registered; no CloudVideo
        // account was added, so its status stays unregistered.
        assertEquals("registered", status(account::getSipStatus));
        assertEquals("registered", status(account::getGkStatus));
        assertEquals("unregistered", status(account::getVilinStatus));
        run(r -> account.setSipEnable(false, r));
        assertFalse(read(account::getSipEnable));
        // Disabling SIP drops its registration.
        assertEquals("unregistered", status(account::getSipStatus));
        run(r -> account.setH323Enable(false, r));
        assertFalse(read(account::getH323Enable));

        run(r -> account.setSipRegisterMode("manual", r));
        assertEquals("manual", read(account::getSipRegisterMode));
        run(r -> account.setGkRegisterMode("manual", r));
        assertEquals("manual", read(account::getGkRegisterMode));
        // Resetting brings the GK mode back to auto.
        run(account::resetGkRegisterMode);
        assertEquals("auto", read(account::getGkRegisterMode));
    }

    @Test
    public void audioSettingsAreSetGotAndResetAndVolumeStepsReachTheDevice() {
        Audio audio = new Audio();
        // The input gain is read from realtime volume; the steps below have no callback, so each
        // one is awaited.
        int gain = volume(audio);
        audio.incIn();
        awaitRead(() -> volume(audio), gain + 1);
        audio.decIn();
        awaitRead(() -> volume(audio), gain);
        audio.muteIn();
        // muteIn toggles: the first mute reads 0, and the second restores the earlier gain.
        awaitRead(() -> volume(audio), 0);
        audio.muteIn();
        awaitRead(() -> volume(audio), gain);
        // The output gain is read from the output setting's output-gain entry.
        int out = outputGain(audio);
        audio.incOut();
        awaitRead(() -> outputGain(audio), out + 1);
        audio.decOut();
        awaitRead(() -> outputGain(audio), out);
        audio.muteOut();
        awaitRead(() -> outputGain(audio), 0);

        // The in and out resets take only a callback, so these lambdas drop the list; the loop
        // setting has no reset and passes null.
        checkSetting(audio::getInSetting, audio::setInSetting, (list, r) -> audio.resetInSetting(r), "input-source");
        checkSetting(audio::getOutSetting, audio::setOutSetting, (list, r) -> audio.resetOutSetting(r), "output-port");
        checkSetting(audio::getAecSetting, audio::setAecSetting, audio::resetAecSetting, "aec-enable");
        checkSetting(audio::getUsbSetting, audio::setUsbSetting, audio::resetUsbSetting, "usb-audio-enable");
        checkSetting(audio::getStereoSetting, audio::setStereoSetting, audio::resetStereoSetting, "audio-position");
        checkSetting(audio::getLoopSetting, audio::setLoopSetting, null, "audio-loop");

        // Toggling the first codec and then resetting shows that resetCap gives back the original
        // flag, the opposite of the toggled one.
        Codec first = read(audio::getCap).get(0);
        first.enabled = !first.enabled;
        List<Codec> set = read(r -> audio.setCap(List.of(first), r));
        assertEquals(first.enabled, set.get(0).enabled);
        assertEquals(first.enabled, read(audio::getCap).get(0).enabled);
        assertEquals(!first.enabled, read(audio::resetCap).get(0).enabled);
    }

    @Test
    public void callsAreDialledAnsweredRejectedAndHungUp() {
        Call call = new Call();
        // After the dial one call is listed; the incoming call below comes second, at index 1.
        run(r -> call.dial("sip:bob@far.example", Call.RATE_DEFAULT, null, null, r));
        assertEquals(1, calls(call).size());
        String incoming = device.incomingCall("sip:alice@far.example");
        assertEquals(incoming, calls(call).get(1).id);
        run(r -> call.answerAudio(incoming, r));
        // Rejecting a call that was already answered is forbidden.
        assertEquals("Operation forbidden.", fail(r -> call.reject(incoming, r)));
        run(r -> call.sendDtmf("1", r));
        run(r -> call.hangup(incoming, r));
        String rejected = device.incomingCall("sip:carol@far.example");
        run(r -> call.reject(rejected, r));
        // The rejected call is not listed and the hung-up incoming call is gone, so only the
        // dialled call remains.
        assertEquals(1, calls(call).size());
        String answered = device.incomingCall("sip:dave@far.example");
        run(r -> call.answer(answered, r));
        // hangupAll ends both the dialled and the answered call.
        run(r -> call.hangupAll(r));
        assertTrue(calls(call).isEmpty());
        // With no calls left, DTMF is forbidden and hanging up the answered call finds nothing.
        assertEquals("Operation forbidden.", fail(r -> call.sendDtmf("2", r)));
        assertEquals("Not found.", fail(r -> call.hangup(answered, r)));
        assertNotNull(find(read(call::getCallChoiceInfo), "call-rate"));
    }

    @Test
    public void cameraModesZoomAndPresetsReadBack() throws Exception {
        Camera camera = new Camera();
        // Camera commands take no callback, so each one is checked by polling a read.
        camera.setControlMode(Camera.ControlMode.CAMERA_ONLY);
        awaitRead(() -> read(camera::getControlMode), Camera.ControlMode.CAMERA_ONLY);
        camera.setControlRole("far");
        awaitRead(() -> read(camera::getControlRole), "far");
        camera.zoom(Camera.ZoomAction.IN);
        // The zoom entry holds the action as it was sent.
        awaitRead(() -> value(read(camera::zoomGet), "zoom-control-cmd"), new JsonPrimitive(Camera.ZoomAction.IN));
        // Rotation is only sent; nothing reads it back.
        camera.rotate(Camera.RotateAction.LEFT);

        camera.setPreset(2);
        camera.setPreset(5);
        awaitRead(() -> read(camera::getPreset), List.of(2, 5));
        // Calling a preset leaves the list alone; clearing 2 leaves only 5.
        camera.callPreset(5);
        camera.clearPreset(2);
        awaitRead(() -> read(camera::getPreset), List.of(5));

        // A first element without its "v" fails the read.
        HttpRequest http = new HttpRequest();
        http.request("POST", "127.0.0.1", DeviceStandIn.PORT, Camera.SET_CONTROL_MODE, null, "[{\"k\":\"camera-control-mode\"}]");
        // The explicit type argument lets start accept the method reference; failure asserts that
        // the Result failed.
        RequestsTest.<String>start(camera::getControlMode).failure();
        http.request("POST", "127.0.0.1", DeviceStandIn.PORT, Camera.SET_CONTROL_ROLE, null, "[{\"k\":\"remote-control-role\"}]");
        RequestsTest.<String>start(camera::getControlRole).failure();
    }

    @Test
    public void contactsAreAddedSearchedEditedRemovedAndCleared() {
        Contact contact = new Contact();
        run(r -> contact.add("Bob", "sip:bob@far.example", 1024, new String[]{"team"}, r));
        run(r -> contact.add("Carol", "sip:carol@far.example", 512, new String[0], r));
        // get with a text searches, and only Bob matches "bob".
        List<ContactData> found = read(r -> contact.get("bob", r));
        assertEquals(1, found.size());
        ContactData bob = found.get(0);
        assertEquals(1024, bob.bandwidth);
        assertEquals("team", bob.tags[0]);
        bob.name = "Robert";
        run(r -> contact.edit(bob, r));
        found = read(r -> contact.get("bob", r));
        assertEquals("Robert", found.get(0).name);
        run(r -> contact.remove(bob.id, r));
        // With Bob removed, Carol is the first one listed.
        List<ContactData> all = read(r -> contact.get(r));
        assertEquals("Carol", all.get(0).name);
        run(contact::clear);
        all = read(r -> contact.get(r));
        assertTrue(all.isEmpty());
    }

    @Test
    public void setupFirstRunIsClearedAndInitCompleteIsAccepted() {
        Setup setup = new Setup();
        assertTrue(read(setup::isFirstStart));
        run(setup::clearFirstRun);
        assertFalse(read(setup::isFirstStart));
        // initComplete only has to succeed.
        run(setup::initComplete);
    }

    @Test
    public void upgradeConfigIsRead() {
        List<JsonObject> config = read(r -> new UpgradeConfig().get(r));
        // The config must contain an upgrade-server entry.
        assertNotNull(find(config, "upgrade-server"));
    }

    // ---------------------------------------------------------------------------------------

    private interface Get {
        /**
         * Get and Set let checkSetting take any of the setting methods as method references.
         */
        void run(Request.Req.Callback<List<JsonObject>> callback);
    }

    private interface Set {
        void run(List<JsonObject> list, Request.Req.Callback<List<JsonObject>> callback);
    }

    /** Sets key to a new value, reads it back, then resets it to its first value. */
    private static void checkSetting(Get get, Set set, Set reset, String key) {
        // The new value is built from the first: a boolean is flipped, and anything else becomes a
        // string of its JSON text plus "-changed". So a string "mic" gives "\"mic\"-changed",
        // quotes included, and a number 5 gives "5-changed".
        JsonElement first = value(read(get::run), key);
        JsonElement changed = first.isJsonPrimitive() && first.getAsJsonPrimitive().isBoolean()
                ? new JsonPrimitive(!first.getAsBoolean()) : new JsonPrimitive(first + "-changed");
        JsonObject kv = new JsonObject();
        kv.addProperty("k", key);
        kv.add("v", changed);
        // set answers with the values as stored, and get must then agree.
        assertEquals(changed, value(read(r -> set.run(List.of(kv), r)), key));
        assertEquals(changed, value(read(get::run), key));
        if (reset != null) {
            // reset is passed the changed entry and must give back the first value.
            assertEquals(first, value(read(r -> reset.run(List.of(kv), r)), key));
        }
    }

    /**
     * Returns the first entry whose k equals key, or null when none does.
     */
    private static JsonObject find(List<JsonObject> list, String key) {
        for (JsonObject kv : list) {
            if (kv.get("k").getAsString().equals(key)) {
                return kv;
            }
        }
        return null;
    }

    private static JsonElement value(List<JsonObject> list, String key) {
        // Gives that entry's v element.
        return find(list, key).get("v");
    }

    private static List<CallListData> calls(Call call) {
        Result.Calls result = new Result.Calls();
        call.getCallingList(result);
        return result.get();
    }

    /**
     * An enabled account of the given type, with the type also used as its name.
     */
    private static AccountData account(String type, String user) {
        AccountData account = new AccountData();
        account.acc_type = type;
        account.name = type;
        account.user = user;
        account.enabled = true;
        account.timeout = 10;
        return account;
    }

    /** Reads again until a command sent without a callback shows. */
    private static <T> void awaitRead(Supplier<T> read, T expected) {
        // Up to 100 reads 20 ms apart, about two seconds in all, stopping early on a match; the
        // final assert then shows the last value if it never matched.
        for (int i = 0; i < 100 && !Objects.equals(read.get(), expected); i++) {
            sleep(20);
        }
        assertEquals(expected, read.get());
    }

    /**
     * Starts the request and returns the value the Result yields.
     */
    private static <T> T read(Consumer<Result<T>> request) {
        return start(request).get();
    }

    private static <T> Result<T> start(Consumer<Result<T>> request) {
        Result<T> result = new Result<>();
        request.accept(result);
        return result;
    }

    /**
     * For requests whose Result carries no value; only success matters.
     */
    private static void run(Consumer<Result<Void>> request) {
        read(request);
    }

    /**
     * Starts the request, expects it to fail, and returns the device's message.
     */
    private static String fail(Consumer<Result<Void>> request) {
        return start(request).failure().getRequestMessage();
    }

    /**
     * Result.Accounts is the Result type that the account getters take.
     */
    private static List<AccountData> accounts(Consumer<Result.Accounts> request) {
        Result.Accounts result = new Result.Accounts();
        request.accept(result);
        return result.get();
    }

    private static String status(Consumer<Result<RegisterData>> request) {
        return read(request).status;
    }

    private static int outputGain(Audio audio) {
        return value(read(audio::getOutSetting), "output-gain").getAsInt();
    }

    private static int volume(Audio audio) {
        // The input gain as reported by realtime volume.
        RealtimeVolume volume = read(audio::getRealtimeVolume);
        return volume.volume;
    }

}
