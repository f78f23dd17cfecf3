package com.zalmezo.conf.asyncevent.base;

import static org.junit.Assert.assertEquals;
import static testutil.Eventually.until;

import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;
import testutil.Device;

@RunWith(RobolectricTestRunner.class)
public class AsyncEventTest {

    @Test
    public void subscribersGetTheirTopicAndCallbacksEveryEventOnTheirLooper() throws Exception {
        DeviceStandIn device = Device.withAsyncEvent();
        AsyncEvent events = AsyncEvent.getInstance();
        Recorder subscribed = new Recorder("subscribed");
        Recorder marker = new Recorder("marker");
        // Subscriptions match both the service and the event name.
        events.subscribe(subscribed, "Test", "wanted");
        events.subscribe(marker, "Test", "marker");
        // A separate thread with its own looper, so the callback can tell whether it runs there.
        HandlerThread thread = new HandlerThread("callback");
        thread.start();
        List<String> onLooper = Collections.synchronizedList(new ArrayList<>());
        AsyncEvent.Callback callback = new AsyncEvent.Callback() {
            @Override
            public Looper getLooper() {
                return thread.getLooper();
            }

            @Override
            public void onEvent(String service, String event, JsonObject obj) {
                // An entry recorded off the looper's thread gets " elsewhere" appended, which
                // would break the equality check below.
                onLooper.add(event + (Thread.currentThread() == thread ? "" : " elsewhere"));
            }
        };
        events.addCallback(callback);

        device.queue("Test", "wanted", null);
        device.queue("Test", "unwanted", null);
        device.queue("Test", "marker", null);
        // The marker is queued last, so its delivery together with three callback entries means
        // the whole batch has been handled.
        until("the marker", () -> marker.events.size() == 1 && onLooper.size() == 3);
        assertEquals(List.of("Test/wanted"), subscribed.events);
        assertEquals(List.of("wanted", "unwanted", "marker"), onLooper);

        // After this only the marker subscriber still listens.
        events.unsubscribe(subscribed);
        events.removeCallback(callback);
        device.queue("Test", "wanted", null);
        device.queue("Test", "marker", null);
        // The second marker shows the later events were processed, so the unchanged counts prove
        // that neither the subscriber nor the callback got them.
        until("the second marker", () -> marker.events.size() == 2);
        assertEquals(1, subscribed.events.size());
        assertEquals(3, onLooper.size());
    }

    /**
     * Records "service/event" for each delivery; the list is synchronized because deliveries and
     * the test's reads can come from different threads.
     */
    static class Recorder implements AsyncEvent.Subscriber {
        final String id;
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        Recorder(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void onEvent(String service, String event, JsonObject obj) {
            events.add(service + "/" + event);
        }
    }
}
