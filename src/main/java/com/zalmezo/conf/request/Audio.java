/*
 * Audio preference requests against the device's HTTP API, in three kinds. Volume and mute
 * triggers are sent without a body or callback. Settings groups (input, output, AEC, USB, stereo,
 * loop) are exchanged as raw JsonObject lists serialised with gson, and replies come back as
 * JsonObject lists. The codec capability list is parsed into Codec objects by one shared
 * converter. Reads use GET and setters POST their list. Resets are GET for input, output and
 * codecs, but POST the caller's list for AEC, USB and stereo.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonObject;
import com.zalmezo.conf.converter.Converter;
import com.zalmezo.conf.converter.DataListConverter;
import com.zalmezo.conf.data.Codec;
import com.zalmezo.conf.data.RealtimeVolume;
import com.zalmezo.conf.request.base.RequestGroup;
import com.zalmezo.utility.request.Request;

import java.util.List;

public class Audio extends RequestGroup {

    /**
     * Trigger paths, called with GET and no body. They report nothing back, so any volume change
     * must be read through the settings getters.
     */
    public static final String INC_IN = "/api/v1/preferences/audioin/volume/increase/";
    public static final String DEC_IN = "/api/v1/preferences/audioin/volume/decrease/";
    public static final String INC_OUT = "/api/v1/preferences/audioout/volume/increase/";
    public static final String DEC_OUT = "/api/v1/preferences/audioout/volume/decrease/";
    public static final String MUTE_IN = "/api/v1/preferences/audioin/mute/";
    public static final String MUTE_OUT = "/api/v1/preferences/audioout/mute/";
    public static final String GET_IN = "/api/v1/preferences/audioin/get/0/";
    public static final String SET_IN = "/api/v1/preferences/audioin/set/";
    public static final String RESET_IN = "/api/v1/preferences/audioin/reset/";
    public static final String GET_OUT = "/api/v1/preferences/audioout/get/0/";
    public static final String SET_OUT = "/api/v1/preferences/audioout/set/";
    public static final String RESET_OUT = "/api/v1/preferences/audioout/reset/";
    public static final String GET_AEC = "/api/v1/preferences/aec/get/0/";
    public static final String SET_AEC = "/api/v1/preferences/aec/set/";
    public static final String RESET_AEC = "/api/v1/preferences/aec/reset/";
    public static final String GET_CAP = "/api/v1/preferences/codecs/audio/get/0/";
    public static final String SET_CAP = "/api/v1/preferences/codecs/audio/set/";
    public static final String RESET_CAP = "/api/v1/preferences/codecs/audio/reset/";
    public static final String GET_USB = "/api/v1/preferences/usbaudio/get/0/";
    public static final String SET_USB = "/api/v1/preferences/usbaudio/set/";
    public static final String RESET_USB = "/api/v1/preferences/usbaudio/reset/";
    public static final String GET_STEREO = "/api/v1/preferences/audiopos/get/0/";
    public static final String SET_STEREO = "/api/v1/preferences/audiopos/set/";
    public static final String RESET_STEREO = "/api/v1/preferences/audiopos/reset/";
    public static final String GET_LOOP = "/api/v1/loop/audio/io/get/0/";
    public static final String SET_LOOP = "/api/v1/loop/audio/io/set/";
    /**
     * Unlike the other getters, this path has no trailing "/0/" segment.
     */
    public static final String GET_REALTIME_VOLUME = "/api/v1/preferences/realtimevolume/get/";

    /**
     * Unwraps the reply's "v" member as a JSON object and hands it to a DataListConverter for
     * Codec. getCap, setCap and resetCap share this instance, so all three parse replies in the
     * same way.
     */
    protected final Converter<List<Codec>> codecListConverter = new Converter<List<Codec>>() {
        // Built once per converter and reused on every reply.
        final DataListConverter<Codec> codecDataListConverter = new DataListConverter<>(Codec.class);

        @Override
        public List<Codec> convert(final JsonObject jsonObject) {
            // Throws if "v" is absent or is not a JSON object, for example an array.
            return codecDataListConverter.convert(jsonObject.get("v").getAsJsonObject());
        }
    };

    /**
     * Fire-and-forget: the caller gets neither a result nor an error.
     */
    public void incIn() {
        getNoCallback(INC_IN, null);
    }

    public void decIn() {
        getNoCallback(DEC_IN, null);
    }

    public void incOut() {
        getNoCallback(INC_OUT, null);
    }

    public void decOut() {
        getNoCallback(DEC_OUT, null);
    }


    /**
     * Each mute call sends the same bodiless request. Whether it mutes or toggles is decided by
     * the device, not here.
     */
    public void muteIn() {
        getNoCallback(MUTE_IN, null);
    }

    public void muteOut() {
        getNoCallback(MUTE_OUT, null);
    }

    /* <InSettings> */
    public void getInSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(GET_IN, null, buildCallbackForJsonObjectList(GET_IN, callback));
    }

    /**
     * Posts the list as a JSON array. The reply is parsed like the getter's, so the callback
     * receives the settings as the device returns them.
     */
    public void setInSetting(List<JsonObject> inSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(SET_IN, null, gson.toJson(inSettings), buildCallbackForJsonObjectList(SET_IN, callback));
    }

    /**
     * Input reset is a GET with no payload, unlike the AEC reset.
     */
    public void resetInSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(RESET_IN, null, buildCallbackForJsonObjectList(RESET_IN, callback));
    }

    /* </InSettings> */

    /* <OutSettings> */
    public void getOutSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(GET_OUT, null, buildCallbackForJsonObjectList(GET_OUT, callback));
    }

    public void setOutSetting(List<JsonObject> outSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(SET_OUT, null, gson.toJson(outSettings), buildCallbackForJsonObjectList(SET_OUT, callback));
    }

    public void resetOutSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(RESET_OUT, null, buildCallbackForJsonObjectList(RESET_OUT, callback));
    }

    /* </OutSettings> */

    /* <AecSettings> */
    public void getAecSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(GET_AEC, null, buildCallbackForJsonObjectList(GET_AEC, callback));
    }

    public void setAecSetting(List<JsonObject> aecSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(SET_AEC, null, gson.toJson(aecSettings), buildCallbackForJsonObjectList(SET_AEC, callback));
    }

    /**
     * Unlike the input and output resets, this POSTs the caller's list as the body.
     */
    public void resetAecSetting(List<JsonObject> aecSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(RESET_AEC, null, gson.toJson(aecSettings), buildCallbackForJsonObjectList(RESET_AEC, callback));
    }
    /* </AecSettings> */

    /* <Cap> */
    public void getCap(Request.Req.Callback<List<Codec>> callback) {
        get(GET_CAP, null, buildCallbackForTargetType(GET_CAP, codecListConverter, callback));
    }

    /**
     * Serialises the Codec objects with gson. The reply goes through codecListConverter, like
     * getCap.
     */
    public void setCap(List<Codec> codecList, Request.Req.Callback<List<Codec>> callback) {
        post(SET_CAP, null, gson.toJson(codecList), buildCallbackForTargetType(SET_CAP, codecListConverter, callback));
    }

    public void resetCap(Request.Req.Callback<List<Codec>> callback) {
        get(RESET_CAP, null, buildCallbackForTargetType(RESET_CAP, codecListConverter, callback));
    }
    /* </Cap> */

    /* <UsbSettings> */

    public void getUsbSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(GET_USB, null, buildCallbackForJsonObjectList(GET_USB, callback));
    }

    public void setUsbSetting(List<JsonObject> usbSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(SET_USB, null, gson.toJson(usbSettings), buildCallbackForJsonObjectList(SET_USB, callback));
    }

    /**
     * Like the AEC reset, this POSTs the supplied list rather than sending a bare GET.
     */
    public void resetUsbSetting(List<JsonObject> usbSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(RESET_USB, null, gson.toJson(usbSettings), buildCallbackForJsonObjectList(RESET_USB, callback));
    }

    /* </UsbSettings> */

    /* <StereoSettings> */
    public void getStereoSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(GET_STEREO, null, buildCallbackForJsonObjectList(GET_STEREO, callback));
    }

    public void setStereoSetting(List<JsonObject> stereoSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(SET_STEREO, null, gson.toJson(stereoSettings), buildCallbackForJsonObjectList(SET_STEREO, callback));
    }

    /**
     * Stereo reset also posts the caller's list as the request body.
     */
    public void resetStereoSetting(List<JsonObject> stereoSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(RESET_STEREO, null, gson.toJson(stereoSettings), buildCallbackForJsonObjectList(RESET_STEREO, callback));
    }
    /* </StereoSettings> */

    /* <LoopSettings> */

    public void getLoopSetting(Request.Req.Callback<List<JsonObject>> callback) {
        get(GET_LOOP, null, buildCallbackForJsonObjectList(GET_LOOP, callback));
    }

    /**
     * Loop settings use the /api/v1/loop paths and have only get and set, with no reset.
     */
    public void setLoopSetting(List<JsonObject> loopSettings, Request.Req.Callback<List<JsonObject>> callback) {
        post(SET_LOOP, null, gson.toJson(loopSettings), buildCallbackForJsonObjectList(SET_LOOP, callback));
    }

    /* </LoopSettings> */

    /* <RealtimeVolume> */

    public void getRealtimeVolume(Request.Req.Callback<RealtimeVolume> callback) {
        get(GET_REALTIME_VOLUME, null, buildCallbackForData(GET_REALTIME_VOLUME, RealtimeVolume.class, callback));
    }

    /* </RealtimeVolume> */
}
