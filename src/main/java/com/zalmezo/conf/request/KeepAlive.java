package com.zalmezo.conf.request;

import com.zalmezo.conf.request.base.RequestGroup;

/**
 * Tells the device's web service that this client is still there.
 */
public class KeepAlive extends RequestGroup {

  public static final String KEEP_ALIVE = "/api/v1/keepalive/";

  public void keepAlive(Req.CallbackNoData callback) {
    get(KEEP_ALIVE, null, buildCallbackForNoData(KEEP_ALIVE, callback));
  }
}
