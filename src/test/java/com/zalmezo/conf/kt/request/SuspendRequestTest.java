package com.zalmezo.conf.kt.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.zalmezo.conf.data.ContactData;
import com.zalmezo.utility.request.RequestException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import standin.DeviceStandIn;
import testutil.Result;

/**
 * The Kotlin suspend form, called as Java calls it: runBlocking with the continuation passed on.
 */
@RunWith(RobolectricTestRunner.class)
public class SuspendRequestTest {

    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        device = DeviceStandIn.start();
    }

    @Test
    public void callActionsReachTheDeviceAndAFailingCodeIsARequestException() throws Exception {
        Call call = new Call();
        // Counted first so the check below depends only on this test's calls.
        int before = calls(call);
        await(c -> call.dial("sip:bob@far.example", 0, "sendrecv", "sendrecv", c));
        String incoming = device.incomingCall("sip:alice@far.example");
        await(c -> call.answer(incoming, c));
        await(c -> call.sendDtmf("5", c));
        await(c -> call.hangup(incoming, c));
        String rejected = device.incomingCall("sip:carol@far.example");
        await(c -> call.reject(rejected, c));
        // Of the dialled, answered and rejected calls only the dialled one is left: the answered
        // one was hung up and the rejected one is gone.
        assertEquals(before + 1, calls(call));
        await(call::hangupAll);
        assertEquals(0, calls(call));
        // Both calls are gone now, so hanging one up finds nothing, and sending DTMF with no call
        // is forbidden.
        assertEquals("Not found.", failure(c -> call.hangup(incoming, c)).getRequestMessage());
        assertEquals("Operation forbidden.", failure(c -> call.sendDtmf("5", c)).getRequestMessage());
    }

    @Test
    public void callHistoryIsAskedForAndDeleted() throws Exception {
        CallHistory history = new CallHistory();
        // A dialled call gives the history something to list.
        await(c -> new Call().dial("sip:dave@far.example", 0, "sendrecv", "sendrecv", c));
        await(c -> history.get(0, 10, null, c));
        await(c -> history.getByPattern("dave", c));
        await(history::getAll);
        // Deleting an id the history does not hold fails.
        assertEquals("Not found.", failure(c -> history.deleteById("history-none", c)).getRequestMessage());
        await(history::deleteAll);
    }

    @Test
    public void contactsAreAddedListedEditedAndRemoved() throws Exception {
        Contact contact = new Contact();
        await(c -> contact.add("Erin", "sip:erin@far.example", 768, new String[]{"lab"}, c));
        // contact::get fits Suspend because its only argument is the continuation.
        List<ContactData> contacts = await(contact::get);
        ContactData erin = contacts.get(0);
        assertEquals(768, erin.bandwidth);
        erin.url = "sip:erin@near.example";
        await(c -> contact.edit(erin, c));
        // Without an id nothing is sent.
        await(c -> contact.edit(new ContactData("Nobody", "sip:nobody@far.example", 0, null), c));
        contacts = await(contact::get);
        assertEquals(1, contacts.size());
        assertEquals("sip:erin@near.example", contacts.get(0).url);
        await(c -> contact.remove(erin.id, c));
        // The cast gives await's T a List type so isEmpty can be called.
        assertTrue(((List<?>) await(contact::get)).isEmpty());
        await(contact::clear);
    }

    @Test
    public void rtmpRecordConfigIsSetAndStreamingStartsAndStops() throws Exception {
        Rtmp rtmp = new Rtmp();
        List<JsonObject> config = await(rtmp::getRecordConfig);
        // The first config entry is changed in place and sent back; setRecordConfig returns the
        // entries as set.
        JsonObject enable = config.get(0);
        enable.addProperty("v", true);
        List<JsonObject> set = await(c -> rtmp.setRecordConfig(List.of(enable), c));
        assertEquals(enable, set.get(0));
        assertEquals(enable, ((List<?>) await(rtmp::getRecordConfig)).get(0));
        await(rtmp::startRtmp);
        // Starting again while streaming is forbidden.
        assertEquals("Operation forbidden.", failure(rtmp::startRtmp).getRequestMessage());
        await(rtmp::stopRtmp);
    }

    private static int calls(Call call) {
        Result.Calls calls = new Result.Calls();
        // getCallingList takes a callback here, so Result.Calls collects the list.
        call.getCallingList(calls);
        return calls.get().size();
    }

    /**
     * The shape of a compiled suspend method as Java sees it: the continuation comes last, and the
     * return is either the value or the suspended marker.
     */
    private interface Suspend {
        Object run(Continuation<Object> continuation);
    }

    /**
     * The Java lambda serves as runBlocking's suspend block. It is handed the coroutine's
     * continuation and passes it on as the request's last argument, so the request either returns
     * its value or resumes the continuation later. runBlocking blocks until then, returns the
     * value, and rethrows a failure.
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(Suspend suspend) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> suspend.run((Continuation<Object>) continuation));
    }

    /**
     * Returns the RequestException that await lets through; any other exception fails the test as
     * an AssertionError, and so does a normal return, through fail.
     */
    private static RequestException failure(Suspend suspend) throws InterruptedException {
        try {
            await(suspend);
        } catch (Exception e) {
            if (e instanceof RequestException) {
                return (RequestException) e;
            }
            throw new AssertionError(e);
        }
        fail("expected a RequestException");
        // Never reached, since fail throws; Java still needs a return here.
        return null;
    }
}
