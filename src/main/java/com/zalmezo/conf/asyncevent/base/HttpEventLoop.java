/*
 * Long-polls a local HTTP event queue and passes each event on through EventLoop.Callback. A run
 * is a chain of posts on the given looper. Reset gets a queue id (qid) and a starting sequence,
 * clear is sent with that qid and sequence, and get then fetches one event at a time, raising the
 * sequence after each event and asking again. Any failure or unexpected reply leads back to reset,
 * normally after RETRY_INTERVAL. qid and sequence are the state the three steps share, and stop
 * only ends the get loop.
 */
package com.zalmezo.conf.asyncevent.base;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmezo.utility.Logger;
import com.zalmezo.utility.request.HttpRequest;
import com.zalmezo.utility.request.HttpResponse;
import com.zalmezo.utility.request.RequestException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpEventLoop implements EventLoop {

    /**
     * Values of the "e" field that report queue trouble rather than a real event. NEXT_SEQ is the
     * field holding the server's next sequence number.
     */
    public static final String EVENT_LOST = "event_lost";
    public static final String INVALID_QID = "qid_invalid";
    public static final String NEXT_SEQ = "next_seq";

    public static final int REQUEST_TIME_OUT = 10 * 60 * 1000;
    /**
     * Used with postDelayed, so it means 5000 ms: every retry waits five seconds.
     */
    public static final int RETRY_INTERVAL = 5 * 1000;

    public static final String HOST = "http://127.0.0.1:8080";
    /**
     * qid and expect_seq are appended to these at the moment each request is sent.
     */
    public static final String RESET = HOST + "/api/v1/event/resetqid/?role=gui";
    public static final String CLEAR = HOST + "/api/v1/event/clear/?role=gui&qid=";
    public static final String QUERY = HOST + "/api/v1/event/get/?role=gui&qid=";

    private final EventLoop.Callback callback;

    private final Logger log;
    private final JsonParser jsonParser;

    private final Handler handler;

    /**
     * Written only by a successful reset; the clear and get steps read it when they build their
     * URLs.
     */
    private String qid;
    /**
     * Sent as expect_seq. It is set from next_seq on a reset or an event_lost reply, and raised by
     * one after each delivered event.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Checked only after an event has been processed. Setting it to false stops the get loop but
     * not a reset or clear chain already under way.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final static HttpRequest httpRequest = new HttpRequest(REQUEST_TIME_OUT, 4);

    public HttpEventLoop(Looper looper, EventLoop.Callback callback) {
        log = Logger.get(this, Logger.LEVEL_INFO);
        log.i("init");

        jsonParser = new JsonParser();
        handler = new Handler(looper);

        this.callback = callback;
    }

    @Override
    public boolean start() {
        log.i("start");
        running.set(true);
        resetEvent();
        return true;
    }

    @Override
    public void stop() {
        log.i("stop");
        // Requests in flight are not cancelled: the next get reply is still processed, and only
        // then does no further get follow.
        running.set(false);
    }

    /**
     * A ClassCastException drops the event quietly. Other exceptions, such as a
     * NullPointerException from a missing field, reach the catch in getEventRunnable, which
     * schedules a reset.
     */
    private void processEvent(JsonObject object) throws RuntimeException {
        log.d("processEvent", ", event: ", object);

        int seq;
        String service;
        String event;
        try {
            // Get sequence ID.
            seq = object.get("seq").getAsInt();
            service = object.get("service").getAsString();
            // Get event type.
            event = object.get("e").getAsString();
        } catch (ClassCastException e) {
            e.printStackTrace();
            return;
        }

        log.d("sequence: ", seq, ", service: ", service, ", event: ", event);

        try {
            // Neither special event reaches the callback, because the throw skips onEvent. For
            // event_lost, next_seq is applied after RETRY_INTERVAL and polling resumes from it.
            // The throw also makes getEventRunnable schedule resetEvent after the same delay, and
            // that reset drops the get if it is still queued.
            if (event.equals(EVENT_LOST)) {
                final int suggestedSeq = object.get("v").getAsJsonObject().get(NEXT_SEQ).getAsInt();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.i("Maybe wrong sequence id. Retrying suggested id: ", suggestedSeq);
                        sequence.set(suggestedSeq);
                        getEvent();
                    }
                }, RETRY_INTERVAL);
                throw new RuntimeException("Event lost.");
            } else if (event.equals(INVALID_QID)) {
                log.w("Wrong qid. Regenerating qid.");
                // resetEvent drops every pending step and restarts at once. The throw below then
                // leads the caller to schedule one more reset.
                resetEvent();
                throw new RuntimeException("Invalid qid.");
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            return;
        }

        // Pass event to next layer.
        callback.onEvent(service, event, object);
    }

    private final Runnable resetEventRunnable = new Runnable() {
        @Override
        public void run() {
            httpRequest.requestAsync(RESET, new HttpRequest.Callback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    try {
                        // Expects {"v":{"qid":...,"next_seq":...}}. A reply that isn't JSON, a
                        // missing field or a wrong type falls into the catch and retries.
                        JsonObject v = jsonParser.parse(response.body).getAsJsonObject().get("v").getAsJsonObject();
                        qid = v.get("qid").getAsString();
                        int suggestedSeq = v.get(NEXT_SEQ).getAsInt();
                        sequence.set(suggestedSeq);
                        clearEvent();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        log.w("Wrong response when resetting event queue.");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetEvent();
                            }
                        }, RETRY_INTERVAL);
                    }
                }

                @Override
                public void onFail(RequestException e) {
                    log.w(e);
                    log.w("Unable to reset event queue. Reset event queue.");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetEvent();
                        }
                    }, RETRY_INTERVAL);
                }
            });
        }
    };

    private final Runnable clearEventRunnable = new Runnable() {
        @Override
        public void run() {
            // E.g. with qid "q1" and sequence 42, this asks for
            // .../clear/?role=gui&qid=q1&expect_seq=42.
            httpRequest.requestAsync(CLEAR + qid + "&expect_seq=" + sequence.get(), new HttpRequest.Callback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    // An invalid qid is reported in the "v" field of the response.
                    try {
                        JsonObject obj = jsonParser.parse(response.body).getAsJsonObject();
                        // If the reply isn't a JSON object, or "v" is absent or not a string, the
                        // check fails or throws, and polling starts anyway.
                        if (obj.has("v") && obj.get("v").getAsString().equals(INVALID_QID)) {
                            log.w("Invalid qid, reset event queue.");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetEvent();
                                }
                            }, RETRY_INTERVAL);
                            // Returning here keeps polling from starting with the old qid; the
                            // delayed reset fetches a new one.
                            return;
                        }
                    } catch (Exception ex) {

                    }
                    // Reached after a normal reply and also after a swallowed parse error, so
                    // polling starts in both cases.
                    getEvent();
                }

                @Override
                public void onFail(RequestException e) {
                    log.w(e);
                    log.w("Failed to clear event. Reset event queue.");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetEvent();
                        }
                    }, RETRY_INTERVAL);
                }
            });
        }
    };

    private void resetEvent() {
        log.i("resetEvent");
        // Pending reset, clear and get posts are dropped first, so a reset abandons whatever step
        // was queued and the chain restarts from one point. The anonymous retry runnables are not
        // removed, but each of them only runs this method again.
        handler.removeCallbacks(resetEventRunnable);
        handler.removeCallbacks(clearEventRunnable);
        handler.removeCallbacks(getEventRunnable);
        handler.post(resetEventRunnable);
    }

    private void clearEvent() {
        log.i("clearEvent", ", seq:", sequence.get());
        handler.post(clearEventRunnable);
    }

    private final Runnable getEventRunnable = new Runnable() {
        @Override
        public void run() {
            // Asks for the event at the current sequence; one request brings back at most one
            // event.
            httpRequest.requestAsync(QUERY + qid + "&expect_seq=" + sequence.get(), new HttpRequest.Callback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    try {
                        JsonObject obj = jsonParser.parse(response.body).getAsJsonObject();
                        // Check if the qid is invalid.
                        if (obj.get("e").getAsString().equals(INVALID_QID)) {
                            log.w("Invalid qid, reset event queue.");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetEvent();
                                }
                            });
                            return;
                        }
                        // Process event if it's valid.
                        processEvent(obj);
                        // Continue getting event.
                        if (running.get()) {
                            // The sequence advances only after an event is processed: after event
                            // 42, the next request carries expect_seq=43.
                            sequence.incrementAndGet();
                            getEvent();
                        } else {
                            log.i("Stop getting events.");
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        log.e("Error while parsing event. Reset event queue.");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetEvent();
                            }
                        }, RETRY_INTERVAL);
                    }
                }

                @Override
                public void onFail(RequestException e) {
                    log.w(e);
                    log.w("Could not get event, retry.");
                    // A failed get does not ask for the same sequence again; it restarts the whole
                    // chain from reset.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetEvent();
                        }
                    }, RETRY_INTERVAL);
                }
            });
        }
    };

    private void getEvent() {
        log.v("getEvent", ", seq: ", sequence.get());
        handler.post(getEventRunnable);
    }

}
