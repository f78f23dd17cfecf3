/*
 * Builds JSON request bodies: a paged search with page number, page size and search text, and a
 * delete that names one entry by oid through buildMap.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonObject;
import com.zalmezo.conf.request.base.RequestGroup;

/**
 * Bodies of the call history requests.
 */
public class CallHistory extends RequestGroup {

  protected JsonObject buildGetBody(int page, int pageSize, String pattern) {
    JsonObject body = new JsonObject();
    body.addProperty("page", page);
    body.addProperty("pageSize", pageSize);
    body.addProperty("searchText", pattern);
    return body;
  }

  protected JsonObject buildDeleteBody(String id) {
    return buildMap("oid", id);
  }
}
