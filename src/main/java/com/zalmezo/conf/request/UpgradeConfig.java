/*
 * Fetches upgrade preferences from one fixed path and delivers the reply as a list of JSON objects
 * through the inherited list-callback builder.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonObject;
import com.zalmezo.conf.request.base.RequestGroup;

import java.util.List;

public class UpgradeConfig extends RequestGroup {

  public static final String GET = "/api/v1/preferences/upgrade/get/0/";

  public void get(Req.Callback<List<JsonObject>> callback) {
    get(GET, null, buildCallbackForJsonObjectList(GET, callback));
  }
}
