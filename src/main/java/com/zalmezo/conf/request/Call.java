/*
 * Call-control requests against the device's HTTP API: dial, answer, reject, hang up, send DTMF
 * and list calls. Protected helpers build small JsonObject bodies, so subclasses can reuse or
 * change them. The action methods report only success or failure through Call.Callback. The list
 * queries return parsed CallListData or raw JsonObject lists.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonObject;
import com.zalmezo.conf.data.CallListData;
import com.zalmezo.conf.request.base.RequestGroup;
import com.zalmezo.utility.request.Request;

import java.util.List;

public class Call extends RequestGroup {
    public static final String DIAL = "/api/v1/call/dial/";
    public static final String ANSWER = "/api/v1/call/answer/";
    public static final String REJECT = "/api/v1/call/reject/";
    public static final String HANGUP = "/api/v1/call/hangup/";
    public static final String HANGUP_ALL = "/api/v1/call/hangupall/";
    public static final String DTMF = "/api/v1/call/senddtmf/";
    /**
     * Sent as the "rate" field when the caller has no specific rate.
     */
    public static final int RATE_DEFAULT = 0;
    public static final String CALLING_List = "/api/v1/call/list/get/0";

    public static final String CALL_CHOICE_INFO = "/api/v1/preferences/call/get/0/";

    /**
     * Media direction strings for the "audio" and "video" fields. DEFAULT is the same value as
     * SEND_RECEIVE.
     */
    public static class AVOption {
        public static final String SEND = "sendonly";
        public static final String RECEIVE = "recvonly";
        public static final String SEND_RECEIVE = "sendrecv";
        public static final String NO = "inactive";
        public static final String DEFAULT = SEND_RECEIVE;
    }

    /**
     * Null or empty directions fall back to sendrecv. For example, dial("x", 0, null, "recvonly")
     * sends audio "sendrecv" and video "recvonly". Other strings are passed on unchecked.
     */
    protected JsonObject buildDialBody(String url, int rate, String audio, String video) {
        JsonObject offerObj = new JsonObject();
        offerObj.addProperty("url", url);
        offerObj.addProperty("rate", rate);
        if (audio == null || audio.isEmpty()) {
            audio = AVOption.SEND_RECEIVE;
        }
        if (video == null || video.isEmpty()) {
            video = AVOption.SEND_RECEIVE;
        }
        offerObj.addProperty("audio", audio);
        offerObj.addProperty("video", video);
        return offerObj;
    }

    protected JsonObject buildCallIdBody(String callId) {
        JsonObject offerObj = new JsonObject();
        offerObj.addProperty("id", callId);
        return offerObj;
    }

    protected JsonObject buildDtmfBody(String key) {
        JsonObject offerObj = new JsonObject();
        offerObj.addProperty("key", key);
        return offerObj;
    }

    public void dial(String url, int rate, String audio, String video, final Callback callback) {
        post(DIAL, null, buildDialBody(url, rate, audio, video), buildCallbackForNoData(DIAL, callback));
    }

    public void answer(String callId, final Callback callback) {
        post(ANSWER, null, buildCallIdBody(callId), buildCallbackForNoData(ANSWER, callback));
    }

    /**
     * Same body as answer plus "video": "inactive". No audio direction is sent, so audio is left
     * to the device.
     */
    public void answerAudio(String callId, final Callback callback) {
        JsonObject offerObj = buildCallIdBody(callId);
        offerObj.addProperty("video", "inactive");
        post(ANSWER, null, offerObj, buildCallbackForNoData(ANSWER, callback));
    }

    public void reject(String callId, Callback callback) {
        post(REJECT, null, buildCallIdBody(callId), buildCallbackForNoData(REJECT, callback));
    }

    public void hangup(String callId, Callback callback) {
        post(HANGUP, null, buildCallIdBody(callId), buildCallbackForNoData(HANGUP, callback));
    }

    /**
     * Needs no call id, so it is sent as a GET without a body.
     */
    public void hangupAll(Callback callback) {
        get(HANGUP_ALL, null, buildCallbackForNoData(HANGUP_ALL, callback));
    }

    public void sendDtmf(String key, Callback callback) {
        post(DTMF, null, buildDtmfBody(key), buildCallbackForNoData(DTMF, callback));
    }


    /**
     * CALLING_List has no trailing slash, unlike the other paths. The reply is parsed as a list of
     * CallListData.
     */
    public void getCallingList(final Call.Get.Callback callback) {
        get(CALLING_List, null, null, buildCallbackForDataList(CALLING_List, CallListData.class, callback));
    }



    /**
     * A shared no-data callback type used by every call action in this class.
     */
    public interface Callback extends Request.Req.CallbackNoData {
    }

    public static class Get {
        public interface Callback extends Request.Req.Callback<List<CallListData>> {
        }
    }

    /**
     * Returns the call preferences as a raw JsonObject list with no typed parsing.
     */
    public void getCallChoiceInfo(final Request.Req.Callback<List<JsonObject>> callback) {
        get(CALL_CHOICE_INFO, null, null, buildCallbackForJsonObjectList(CALL_CHOICE_INFO, callback));
    }
}
