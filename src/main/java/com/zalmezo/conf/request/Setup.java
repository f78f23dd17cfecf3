/*
 * Wraps the first-run setup endpoints: asking whether this is the first run, clearing that flag,
 * and signalling that GUI initialisation finished, each reply handled by an inherited callback
 * builder.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonObject;
import com.zalmezo.conf.converter.Converter;
import com.zalmezo.conf.request.base.RequestGroup;

public class Setup extends RequestGroup {

  public static final String FIRST_RUN = "/api/v1/isfirstrun/";
  public static final String CLEAR_FIRST_RUN = "/api/v1/clearfirstrun/";
  public static final String INIT_COMPLETE = "/api/v1/gui/init/completed";

  public void isFirstStart(Req.Callback<Boolean> callback) {
    get(FIRST_RUN, null,
        buildCallbackForTargetType(
            FIRST_RUN,
            new Converter<Boolean>() {
              @Override
              public Boolean convert(JsonObject source) {
                // Expects a reply shaped like {"v": {"first-run": true}}; a missing v or first-run
                // key throws inside this converter.
                JsonObject vObj = source.get("v").getAsJsonObject();
                return vObj.get("first-run").getAsBoolean();
              }
            },
            callback
        )
    );
  }

  public void clearFirstRun(Req.CallbackNoData callback) {
    // Posts an empty body; only success or failure reaches the callback.
    post(CLEAR_FIRST_RUN, null, "", buildCallbackForNoData(CLEAR_FIRST_RUN, callback));
  }

  public void initComplete(Req.CallbackNoData callback) {
    get(INIT_COMPLETE, null, buildCallbackForNoData(INIT_COMPLETE, callback));
  }
}
