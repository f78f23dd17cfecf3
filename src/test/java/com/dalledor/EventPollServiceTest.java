package com.dalledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Eventually.advance;
import static testutil.Eventually.sleep;
import static testutil.Eventually.until;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmezo.aidl.IMessageHandler;
import com.zalmezo.aidl.IMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

/**
 * The app as Robolectric hosts it, against the stand-in for the device's web service. Like the
 * real host, the relay tests share one service for the process; its event loop never stops.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPollServiceTest {

    /**
     * Built on the first call of binder() and kept static, so later tests reuse the running
     * service instead of creating one each.
     */
    private static IMessageService shared;

    private DeviceStandIn device;
    private Application app;

    @Before
    public void setUp() throws Exception {
        device = DeviceStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void myAppStartsTheServiceWhoseCreationStartsTheEventLoop() {
        assertTrue(app instanceof MyApp);
        // getNextStartedService pops the start request MyApp made at launch, and the same Intent
        // is used to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EventPollService.class.getName(), started.getComponent().getClassName());

        int qids = device.qidsIssued();
        Robolectric.buildService(EventPollService.class, started).create();
        until("the loop's reset", () -> device.qidsIssued() > qids);
    }

    @Test
    public void eachEventReachesEveryClientAndGoesOutAsBroadcast() throws Exception {
        Client first = new Client();
        Client second = new Client();
        binder().register("first", first);
        binder().register("second", second);
        JsonObject v = new JsonObject();
        v.addProperty("n", 1);
        int seq = device.queue("Test", "relay", v);

        until("both clients", () -> first.got("relay") != null && second.got("relay") != null);
        assertEquals(seq, seq(first.got("relay")));
        // Clients get the whole event JSON, with the payload under v.
        assertEquals(v, JsonParser.parseString(first.got("relay")).getAsJsonObject().get("v"));
        until("the broadcast", () -> broadcast("relay") != null);
        // The broadcast carries the service and event as extras and the same JSON text the clients
        // got under jsonObject.
        Intent intent = broadcast("relay");
        assertEquals("Test", intent.getStringExtra("service"));
        assertEquals(first.got("relay"), intent.getStringExtra("jsonObject"));
        binder().unregisterWithName("first");
        binder().unregisterWithName("second");
    }

    @Test
    public void powerResumeGoesOutAtOnceAndDelaysOnlyTheNextBroadcast() throws Exception {
        Client client = new Client();
        binder().register("power", client);
        // Held together, so every loop reads the three in one go.
        synchronized (device) {
            device.queue("Power", "Resume", null);
            device.queue("Test", "afterResume", null);
            device.queue("Test", "later", null);
        }

        // Resume and later are broadcast without waiting, while afterResume, the event right after
        // Resume, is held back; delivery to the client is not held.
        until("the broadcasts not delayed", () -> client.got("later") != null
                && broadcast("Resume") != null && broadcast("later") != null);
        assertNull(broadcast("afterResume"));
        // The held broadcast goes out only after the fake clock moves on, here by 300 ms.
        advance(300);
        until("the delayed broadcast", () -> broadcast("afterResume") != null);
        binder().unregister(client);
    }

    @Test
    public void aClientWhoseCallThrowsIsDropped() throws Exception {
        Client good = new Client();
        Client bad = new Client();
        bad.fail = true;
        binder().register("good", good);
        binder().register("bad", bad);
        device.queue("Test", "first", null);
        device.queue("Test", "second", null);

        until("both events", () -> good.got("second") != null);
        // bad throws on its first call; once the second event has reached good, a count of one
        // shows the service never called bad again.
        assertEquals(1, bad.calls);
        binder().unregister(good);
    }

    @Test
    public void registerReplacesByNameAndUnregisterStopsDelivery() throws Exception {
        Client replaced = new Client();
        Client current = new Client();
        Client byReference = new Client();
        Client byName = new Client();
        Client remote = new Client();
        binder().register("remote", proxyOf(remote));
        // A second proxy for the same binder must remove the registration made with the first, so
        // remote receives nothing.
        binder().unregister(proxyOf(remote));
        binder().register("name", replaced);
        // Registering again under the same name replaces replaced, which then gets nothing.
        binder().register("name", current);
        binder().register("reference", byReference);
        binder().register("other", byName);
        binder().unregister(byReference);
        binder().unregisterWithName("other");
        device.queue("Test", "registered", null);
        device.queue("Test", "marker", null);

        // The test takes marker's arrival as proof that registered, queued before it, has been
        // delivered.
        until("the marker", () -> current.got("marker") != null);
        assertTrue(current.got("registered") != null);
        assertEquals(0, replaced.calls + byReference.calls + byName.calls + remote.calls);
        binder().unregister(current);
    }

    @Test
    public void aCachedPairReplaysItsLatestMessageOnRegister() throws Exception {
        Client watcher = new Client();
        binder().register("watcher", watcher);
        // The pair is written as service&event, and add starts caching the latest message for it.
        binder().process(Constant.CACHE_MESSAGE, "add", "Test&cached");
        device.queue("Test", "cached", null);
        // Two events for the pair; only the second, the latest, must be replayed.
        int latest = device.queue("Test", "cached", null);
        until("the latest", () -> watcher.got("cached") != null && seq(watcher.got("cached")) == latest);

        Client late = new Client();
        binder().register("late", late);
        until("the replay", () -> late.got("cached") != null);
        // The late client is handed the cached latest message, with the seq of the second event.
        assertEquals(latest, seq(late.got("cached")));

        binder().process(Constant.CACHE_MESSAGE, "remove", "Test&cached");
        Client after = new Client();
        binder().register("after", after);
        device.queue("Test", "marker", null);
        until("the marker", () -> after.got("marker") != null);
        // After remove, a new client gets no replay, so marker is its only message.
        assertEquals(1, after.messages.size());

        // A client may drop pairs from its call while the replay runs.
        binder().process(Constant.CACHE_MESSAGE, "add", "Test&first");
        binder().process(Constant.CACHE_MESSAGE, "add", "Test&second");
        Client dropping = new Client() {
            @Override
            public void handleMessage(String service, String event, String message) throws RemoteException {
                super.handleMessage(service, event, message);
                binder().process(Constant.CACHE_MESSAGE, "remove", "Test&first");
                binder().process(Constant.CACHE_MESSAGE, "remove", "Test&second");
            }
        };
        binder().register("dropping", dropping);
        // Neither pair has had an event, so each replay is the empty message; both must arrive
        // although the first call already removed both pairs.
        until("both replays", () -> dropping.got("first") != null && dropping.got("second") != null);
        for (String name : new String[]{"watcher", "late", "after", "dropping"}) {
            binder().unregisterWithName(name);
        }
    }

    @Test
    public void aMalformedCachePairThrowsToItsCallerAndEventsStillFlow() throws Exception {
        Client client = new Client();
        binder().register("malformed", client);
        // Thermo& has nothing after the ampersand; the exception reaches the caller directly, and
        // the next event shows that delivery goes on.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> binder().process(Constant.CACHE_MESSAGE, "add", "Thermo&"));
        device.queue("Test", "afterMalformed", null);
        until("the event", () -> client.got("afterMalformed") != null);
        binder().unregister(client);
    }

    @Test
    public void aKeepAliveGoesOutEveryThirtySeconds() {
        Robolectric.buildService(EventPollService.class, shadowOf(app).getNextStartedService()).create();
        int before = device.keepAlives();
        // One second short of the interval nothing is sent; the first keep-alive comes at the full
        // interval, and the next one an interval later.
        advance(EventPollService.KEEP_ALIVE_INTERVAL - 1000);
        assertEquals(before, device.keepAlives());
        advance(1000);
        until("the first keep-alive", () -> device.keepAlives() == before + 1);
        advance(EventPollService.KEEP_ALIVE_INTERVAL);
        until("the second keep-alive", () -> device.keepAlives() == before + 2);
    }

    @Test
    public void onDestroyEndsItsThreadsAndKeepAlivesAndStartsTheServiceAgain() {
        Intent started = shadowOf(app).getNextStartedService();
        // Threads with the AsyncEvent prefix are counted before creation, as a baseline for the
        // check after destroy.
        long threads = serviceThreads();
        ServiceController<EventPollService> controller = Robolectric.buildService(EventPollService.class, started).create();
        // A null peek shows that create itself starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
        controller.destroy();
        // onDestroy asks for the service to be started again.
        assertEquals(EventPollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        until("its threads to end", () -> serviceThreads() == threads);
        int keepAlives = device.keepAlives();
        advance(EventPollService.KEEP_ALIVE_INTERVAL);
        sleep(300);
        assertEquals(keepAlives, device.keepAlives());
    }

    private static long serviceThreads() {
        // Counts live threads whose name starts with AsyncEvent, the prefix the tests take as the
        // service's own.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AsyncEvent")).count();
    }

    /** What a client in another process hands in: a new proxy on each call, for the same binder. */
    private static IMessageHandler proxyOf(Client client) {
        return new IMessageHandler() {
            @Override
            public void handleMessage(String service, String event, String message) throws RemoteException {
                client.handleMessage(service, event, message);
            }

            @Override
            public IBinder asBinder() {
                // Handing back the client as the binder makes each proxy a new object that shares
                // one binder with the others.
                return client;
            }
        };
    }

    private IMessageService binder() {
        // Only the first caller in the process builds and binds the service; waiting for a new qid
        // means the loop has reset before any test queues events.
        if (shared == null) {
            Intent started = shadowOf(app).getNextStartedService();
            int qids = device.qidsIssued();
            EventPollService service = Robolectric.buildService(EventPollService.class, started).create().get();
            shared = IMessageService.Stub.asInterface(service.onBind(started));
            until("the loop's reset", () -> device.qidsIssued() > qids);
        }
        return shared;
    }

    /** -1 for the empty message that a cached pair holds before its first event. */
    private static int seq(String message) {
        return message.isEmpty() ? -1 : JsonParser.parseString(message).getAsJsonObject().get("seq").getAsInt();
    }

    private Intent broadcast(String event) {
        // A copy, as the dispatch thread may be adding one; a slot it has yet to fill reads null.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // The first matching intent is returned, so an event broadcast twice reads as its
            // earliest.
            if (intent != null && Constant.ACTION.equals(intent.getAction())
                    && event.equals(intent.getStringExtra("event"))) {
                return intent;
            }
        }
        return null;
    }

    /** A bound app: keeps each message it is handed, or throws like a client that has died. */
    static class Client extends IMessageHandler.Stub {
        /**
         * Synchronized, as the service's thread adds messages while the test thread reads them.
         */
        final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());
        volatile boolean fail;
        /**
         * Counts every call, including one that throws.
         */
        volatile int calls;

        @Override
        public void handleMessage(String service, String event, String message) throws RemoteException {
            calls++;
            if (fail) {
                throw new RemoteException("client died");
            }
            messages.add(new String[]{event, message});
        }

        /** The last message for the event. */
        String got(String event) {
            String found = null;
            // Iterating a synchronized list needs its lock held by hand; the last match wins.
            synchronized (messages) {
                for (String[] m : messages) {
                    if (m[0].equals(event)) {
                        found = m[1];
                    }
                }
            }
            return found;
        }
    }
}
