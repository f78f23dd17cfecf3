/*
 * Account and registration requests against the device's HTTP API. Each method picks a path
 * constant, builds a JSON body when one is needed, and wraps the caller's callback with an
 * inherited RequestGroup builder. The builder is chosen by the reply's shape: no data, one object,
 * a list of AccountData, or a custom Converter. The register-mode and enable reads all pull a
 * single value out of the reply's "v" member. The matching setters POST a small body keyed by the
 * option name.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonObject;
import com.zalmezo.conf.converter.Converter;
import com.zalmezo.conf.data.AccountData;
import com.zalmezo.conf.data.RegisterData;
import com.zalmezo.conf.request.base.RequestGroup;
import com.zalmezo.utility.request.Request;

import java.util.List;

public class Account extends RequestGroup {

    public static final String GET = "/api/v1/account/get/";
    public static final String ADD = "/api/v1/account/add/";
    public static final String EDIT = "/api/v1/account/edit/";
    public static final String SIP_STATUS = "/api/v1/account/sip/status/get/";
    public static final String GK_STATUS = "/api/v1/account/gk/status/get/";
    public static final String VILIN_STATUS = "/api/v1/account/cloudvideo/status/get/";
    public static final String GET_SIP_REGISTER_MODE = "/api/v1/account/sip/register/mode/get/0/";
    public static final String SET_SIP_REGISTER_MODE = "/api/v1/account/sip/register/mode/set/";
    public static final String GET_GK_REGISTER_MODE = "/api/v1/account/gk/register/mode/get/0/";
    public static final String SET_GK_REGISTER_MODE = "/api/v1/account/gk/register/mode/set/";
    public static final String RESET_GK_REGISTER_MODE = "/api/v1/account/gk/register/mode/reset/";
    public static final String GET_SIP_ENABLE = "/api/v1/preferences/sipenable/get/0/";
    public static final String SET_SIP_ENABLE = "/api/v1/preferences/sipenable/set/";
    public static final String GET_H323_ENABLE = "/api/v1/preferences/h323enable/get/0/";
    public static final String SET_H323_ENABLE = "/api/v1/preferences/h323enable/set/";

    /**
     * Serialises every AccountData field with the inherited gson instance into the request body.
     */
    private String buildBody(AccountData account) {
        return gson.toJson(account);
    }

    /**
     * Builds a body of the form {"acc_type": type}. getSip and getH323 use it to ask the same GET
     * path for one protocol's accounts only.
     */
    private JsonObject buildTypeBody(String type) {
        JsonObject typeObj = new JsonObject();
        typeObj.addProperty("acc_type", type);
        return typeObj;
    }

    public void add(AccountData account, Edit.Callback callback) {
        // A null callback is passed through as null, so the request is sent with no reply
        // handling. edit, below, always wraps its callback.
        post(ADD, null, buildBody(account), callback != null ? buildCallbackForNoData(ADD, callback) : null);
    }

    public void edit(AccountData account, final Edit.Callback callback) {
        post(EDIT, null, buildBody(account), buildCallbackForNoData(EDIT, callback));
    }

    public static class Edit {
        public interface Callback extends Request.Req.CallbackNoData {
        }
    }

    public void get(final Get.Callback callback) {
        get(GET, null, buildCallbackForDataList(GET, AccountData.class, callback));
    }


    /**
     * Same path as get, but sent as a POST with the "sip" type filter. The reply is still parsed
     * as a list of AccountData.
     */
    public void getSip(final Get.Callback callback) {
        post(GET, null, buildTypeBody("sip"), buildCallbackForDataList(GET, AccountData.class, callback));
    }

    public void getH323(final Get.Callback callback) {
        post(GET, null, buildTypeBody("h323"), buildCallbackForDataList(GET, AccountData.class, callback));
    }

    public static class Get {
        public interface Callback extends Request.Req.Callback<List<AccountData>> {
        }
    }

    public void getSipStatus(final Request.Req.Callback<RegisterData> callback) {
        get(SIP_STATUS, null, buildCallbackForData(SIP_STATUS, RegisterData.class, callback));
    }

    public void getGkStatus(final Request.Req.Callback<RegisterData> callback) {
        get(GK_STATUS, null, buildCallbackForData(GK_STATUS, RegisterData.class, callback));
    }

    public void getVilinStatus(final Request.Req.Callback<RegisterData> callback) {
        get(VILIN_STATUS, null, buildCallbackForData(VILIN_STATUS, RegisterData.class, callback));
    }

    public void getSipRegisterMode(Request.Req.Callback<String> callback) {
        get(GET_SIP_REGISTER_MODE, null, buildCallbackForTargetType(GET_SIP_REGISTER_MODE, new Converter<String>() {
            @Override
            public String convert(final JsonObject jsonObject) {
                // Expects a reply like {"v":[{"v":"<mode>"}]} and returns the first element's "v"
                // as a string. If either "v" is missing, the chained calls throw instead of
                // returning null.
                return jsonObject.get("v").getAsJsonArray().get(0).getAsJsonObject().get("v").getAsString();
            }
        }, callback));
    }

    public void setSipRegisterMode(String mode, final Request.Req.CallbackNoData callback) {
        // Sends a JSON array holding a single buildKV entry for the "sip-mode" key. The reply
        // carries no data.
        post(SET_SIP_REGISTER_MODE, null, buildArray(buildKV("sip-mode", mode)).toString(), buildCallbackForNoData(SET_SIP_REGISTER_MODE, callback));
    }

    public void getGkRegisterMode(Request.Req.Callback<String> callback) {
        get(GET_GK_REGISTER_MODE, null, buildCallbackForTargetType(GET_GK_REGISTER_MODE, new Converter<String>() {
            @Override
            public String convert(final JsonObject jsonObject) {
                // Reads the "v" string from the first element of the reply's "v" member, the same
                // shape as the SIP mode read.
                return getFirstElementInV(jsonObject).get("v").getAsString();
            }
        }, callback));
    }

    public void setGkRegisterMode(String mode, final Request.Req.CallbackNoData callback) {
        post(SET_GK_REGISTER_MODE, null, buildArray(buildKV("gk-mode", mode)).toString(), buildCallbackForNoData(SET_GK_REGISTER_MODE, callback));
    }

    /**
     * Reset is a plain GET with no body. Only the GK mode has one here.
     */
    public void resetGkRegisterMode(final Request.Req.CallbackNoData callback) {
        get(RESET_GK_REGISTER_MODE, null, buildCallbackForNoData(RESET_GK_REGISTER_MODE, callback));
    }

    public void getSipEnable(Request.Req.Callback<Boolean> callback) {
        get(GET_SIP_ENABLE, null, buildCallbackForTargetType(GET_SIP_ENABLE, new Converter<Boolean>() {
            @Override
            public Boolean convert(final JsonObject jsonObject) {
                // Reads the first element's "v" as a boolean. A non-boolean value makes Gson's
                // getAsBoolean fall back to string parsing rather than fail.
                return getFirstElementInV(jsonObject).get("v").getAsBoolean();
            }
        }, callback));
    }

    public void setSipEnable(boolean enabled, final Request.Req.CallbackNoData callback) {
        // Sends the flag under the "enable-sip" key through buildMap. The H.323 setter below does
        // the same under "enable-h323".
        post(SET_SIP_ENABLE, null, buildMap("enable-sip", enabled), buildCallbackForNoData(SET_SIP_ENABLE, callback));
    }

    public void getH323Enable(Request.Req.Callback<Boolean> callback) {
        get(GET_H323_ENABLE, null, buildCallbackForTargetType(GET_H323_ENABLE, new Converter<Boolean>() {
            @Override
            public Boolean convert(final JsonObject jsonObject) {
                return getFirstElementInV(jsonObject).get("v").getAsBoolean();
            }
        }, callback));
    }

    public void setH323Enable(boolean enabled, final Request.Req.CallbackNoData callback) {
        post(SET_H323_ENABLE, null, buildMap("enable-h323", enabled), buildCallbackForNoData(SET_H323_ENABLE, callback));
    }
}
