package com.zalmezo.conf.asyncevent.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Eventually.advance;
import static testutil.Eventually.sleep;
import static testutil.Eventually.until;

import android.os.HandlerThread;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpEventLoopTest {

    private DeviceStandIn device;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpEventLoop loop;

    @Before
    public void setUp() throws Exception {
        device = DeviceStandIn.start();
        HandlerThread thread = new HandlerThread("loop");
        thread.start();
        // Only event names are kept; errors are ignored, so a failure shows up as a missing event.
        loop = new HttpEventLoop(thread.getLooper(), new EventLoop.Callback() {
            @Override
            public void onEvent(String service, String event, JsonObject obj) {
                events.add(event);
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        // Taking the count before start lets the wait below see this loop's own reset, not qids
        // issued earlier.
        int qids = device.qidsIssued();
        loop.start();
        until("the loop's reset", () -> device.qidsIssued() > qids);
    }

    /** Ends this test's loop once its waiting get answers, so each test has one loop. */
    @After
    public void tearDown() {
        loop.stop();
        device.queue("Test", "end", null);
    }

    @Test
    public void anInvalidQidIsReplacedAtOnce() {
        device.queue("Test", "before", null);
        until("the first event", () -> events.contains("before"));
        int qids = device.qidsIssued();
        // After forgetQids the loop's qid is no longer valid, and the loop gets a new one with no
        // time advanced.
        device.forgetQids();
        until("a new qid", () -> device.qidsIssued() > qids);
        device.queue("Test", "after", null);
        until("the event after", () -> events.contains("after"));
    }

    @Test
    public void aLostEventTakesTheSuggestedSeqAndTheLoopRecovers() {
        int first;
        // Held, so the queue overflows before the loop can read the seq it waits for.
        synchronized (device) {
            // queue returns the event's seq. With CAPACITY more events behind it the first is
            // dropped, so if first is 10 the oldest kept, and the id the device suggests, is 11.
            first = device.queue("Test", "overflow", null);
            for (int i = 0; i < DeviceStandIn.CAPACITY; i++) {
                device.queue("Test", "overflow", null);
            }
        }
        int oldest = first + 1;
        // Nothing is delivered before the retry interval passes.
        sleep(300);
        assertTrue(events.isEmpty());
        int qids = device.qidsIssued();
        // Only after the interval does the loop retry with the suggested id, as its log line under
        // tag VHD shows, and then reset its queue.
        advance(HttpEventLoop.RETRY_INTERVAL);
        until("the retry", () -> ShadowLog.getLogsForTag("VHD").stream()
                .anyMatch(log -> log.msg.endsWith("Retrying suggested id: " + oldest)));
        until("the reset after the lost event", () -> device.qidsIssued() > qids);
        device.queue("Test", "after", null);
        until("the event after", () -> events.contains("after"));
    }

    @Test
    public void anUnreadableEventResetsTheQueueAfterFiveSeconds() {
        // A null service makes the event unreadable to the loop.
        device.queue(null, "unreadable", null);
        sleep(300);
        int qids = device.qidsIssued();
        // One unit short of the interval no reset happens; the final unit triggers it.
        advance(HttpEventLoop.RETRY_INTERVAL - 1);
        sleep(300);
        assertEquals(qids, device.qidsIssued());
        advance(1);
        until("the reset", () -> device.qidsIssued() > qids);
        device.queue("Test", "after", null);
        until("the event after", () -> events.contains("after"));
        // The unreadable event itself is never passed to the callback.
        assertFalse(events.contains("unreadable"));
    }

    @Test
    public void aResetOrClearReplyThatIsNotJsonIsGotOver() {
        // The next resetqid reply is plain text, so the first reset attempt cannot be parsed.
        device.answerNext("/api/v1/event/resetqid/", "Service Unavailable");
        int qids = device.qidsIssued();
        device.forgetQids();
        // Advancing inside the poll moves through retry intervals until a reset succeeds.
        until("the reset to be retried", () -> {
            advance(HttpEventLoop.RETRY_INTERVAL);
            return device.qidsIssued() > qids;
        });
        int reset = device.qidsIssued();
        // A non-JSON clear reply likewise does not stop the loop from getting a new qid, here with
        // no time advanced.
        device.answerNext("/api/v1/event/clear/", "Service Unavailable");
        device.forgetQids();
        until("a new qid", () -> device.qidsIssued() > reset);
        device.queue("Test", "after", null);
        until("the event after", () -> events.contains("after"));
    }

    @Test
    public void stopEndsTheGetChain() {
        device.queue("Test", "running", null);
        until("the first event", () -> events.contains("running"));
        // Stopping does not cancel the get already sent.
        loop.stop();
        // The get that was waiting still answers once.
        device.queue("Test", "answered", null);
        until("the waiting get's event", () -> events.contains("answered"));
        device.queue("Test", "stopped", null);
        // Half a second with no "stopped" event shows that no further get was sent.
        sleep(500);
        assertFalse(events.contains("stopped"));
    }
}
