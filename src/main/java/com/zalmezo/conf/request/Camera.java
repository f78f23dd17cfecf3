/*
 * Sends camera commands (control mode, control role, zoom, pan/tilt moves and preset slots) and
 * reads their current values back. Each setter builds a JSON array of key/value entries,
 * serializes it and posts it with a null callback, so its outcome never reaches the caller. Most
 * getters parse the reply by hand and pass the result or error to defaultHandler before calling
 * the caller's callback. zoomGet instead relies on the inherited list-callback builder. The nested
 * classes hold the command strings these methods send.
 */
package com.zalmezo.conf.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmezo.conf.request.base.RequestGroup;
import com.zalmezo.utility.request.HttpRequest;
import com.zalmezo.utility.request.HttpResponse;
import com.zalmezo.utility.request.RequestException;

import java.util.ArrayList;
import java.util.List;

public class Camera extends RequestGroup {

  public static final String GET_CONTROL_MODE = "/api/v1/camera/control/mode/get/";
  public static final String SET_CONTROL_MODE = "/api/v1/camera/control/mode/set/";
  /**
   * The role endpoints use the segment controlmode, while the mode endpoints above use
   * control/mode, so keep the two pairs apart when editing.
   */
  public static final String GET_CONTROL_ROLE = "/api/v1/camera/controlmode/get/";
  public static final String SET_CONTROL_ROLE = "/api/v1/camera/controlmode/set/";
  public static final String ZOOM_SET = "/api/v1/camera/zoom/set/";
  public static final String ZOOM_GET = "/api/v1/camera/zoom/get/";
  public static final String ROTATE = "/api/v1/camera/ptz/set/";
  public static final String SET_PRESET = "/api/v1/camera/preset/set/";
  /**
   * CALL_PRESET serves two methods: getPreset reads the stored-slot mask from it, and callPreset
   * posts a recall command to it.
   */
  public static final String CALL_PRESET = "/api/v1/camera/preset/get/";
  public static final String CLEAR_PRESET = "/api/v1/camera/preset/reset/";

  /**
   * Wraps one buildKV entry in a single-element array; because the declared return type is
   * JsonElement, every caller in this class casts the result back to JsonArray before serializing
   * it.
   */
  protected JsonElement buildControlArgument(String k, String v) {
    JsonArray array = new JsonArray();
    JsonObject obj = buildKV(k, v);
    array.add(obj);

    return array;
  }

  /**
   * Builds a two-entry array with the command first and the slot second, e.g. SET with idx 3 gives
   * the memory_set entry followed by a preset-no entry holding the number 3.
   */
  protected JsonArray buildPresetArgument(String cmd, int idx) {
    JsonArray array = new JsonArray();
    JsonObject cmdObj = buildKV("preset-control-cmd", cmd);
    array.add(cmdObj);
    JsonObject idxObj = buildKV("preset-no", idx);
    array.add(idxObj);

    return array;
  }

  /**
   * Reads the mode from the first entry of the reply's v array; a null body is reported as a
   * failure instead of being parsed.
   */
  public void getControlMode(Req.Callback<String> callback) {
    get(GET_CONTROL_MODE, null, new HttpRequest.Callback() {
      @Override
      public void onSuccess(HttpResponse httpResponse) {
        try {
          if (httpResponse.body == null) {
            defaultHandler.post(() -> {
              callback.onFail(
                  new RequestException("Empty response body.", httpResponse)
              );
            });
            return;
          }

          // A reply that isn't an object, or lacks "v", or whose first element lacks it, throws
          // here and is reported through onFail.
          JsonObject respObj = JsonParser.parseString(httpResponse.body).getAsJsonObject();
          JsonArray vArray = respObj.get("v").getAsJsonArray();
          String value = vArray.get(0).getAsJsonObject().get("v").getAsString();

          defaultHandler.post(() -> {
            callback.onSuccess(value);
          });
        } catch (Exception e) {
          defaultHandler.post(() -> {
            callback.onFail(new RequestException(e, httpResponse));
          });
        }
      }

      // Transport failures go to the callback directly rather than through defaultHandler, unlike
      // the success and parse-failure outcomes above.
      @Override
      public void onFail(RequestException e) {
        callback.onFail(e);
      }
    });
  }

  /**
   * With a null callback, neither success nor rejection of the mode is reported back; ControlMode
   * holds the mode strings.
   */
  public void setControlMode(String mode) {
    JsonArray array = (JsonArray) buildControlArgument("camera-control-mode", mode);
    post(SET_CONTROL_MODE, null, array.toString(), (HttpRequest.Callback) null);
  }

  /**
   * Same parsing and failure routing as getControlMode, applied to the role endpoint.
   */
  public void getControlRole(Req.Callback<String> callback) {
    get(GET_CONTROL_ROLE, null, new HttpRequest.Callback() {
      @Override
      public void onSuccess(HttpResponse httpResponse) {
        try {
          if (httpResponse.body == null) {
            defaultHandler.post(() -> {
              callback.onFail(
                  new RequestException("Empty response body.", httpResponse)
              );
            });
            return;
          }

          JsonObject respObj = JsonParser.parseString(httpResponse.body).getAsJsonObject();
          JsonArray vArray = respObj.get("v").getAsJsonArray();
          String value = vArray.get(0).getAsJsonObject().get("v").getAsString();

          defaultHandler.post(() -> {
            callback.onSuccess(value);
          });
        } catch (Exception e) {
          defaultHandler.post(() -> {
            callback.onFail(new RequestException(e, httpResponse));
          });
        }
      }

      @Override
      public void onFail(RequestException e) {
        callback.onFail(e);
      }
    });
  }

  public void setControlRole(String role) {
    JsonArray array = (JsonArray) buildControlArgument("remote-control-role", role);
    post(SET_CONTROL_ROLE, null, array.toString(), (HttpRequest.Callback) null);
  }

  /**
   * Parsing and error reporting follow the shared list-callback path rather than the hand-written
   * checks in the other getters.
   */
  public void zoomGet(Req.Callback<List<JsonObject>> callback) {
    get(ZOOM_GET, null, buildCallbackForJsonObjectList(ZOOM_GET, callback));
  }

  public void zoom(String action) {
    JsonArray array = (JsonArray) buildControlArgument("zoom-control-cmd", action);
    post(ZOOM_SET, null, array.toString(), (HttpRequest.Callback) null);
  }

  /**
   * The action is sent under the key pzt; RotateAction holds the pan/tilt command strings.
   */
  public void rotate(String action) {
    JsonArray array = (JsonArray) buildControlArgument("pzt", action);
    post(ROTATE, null, array.toString(), (HttpRequest.Callback) null);
  }

  /**
   * Unlike the control getters, this expects v to be an object whose own v is an integer mask, and
   * it also routes transport failures through defaultHandler.
   */
  public void getPreset(Req.Callback<List<Integer>> callback) {
    get(CALL_PRESET, null, new HttpRequest.Callback() {
      @Override
      public void onSuccess(HttpResponse httpResponse) {
        try {
          if (httpResponse.body == null) {
            defaultHandler.post(() -> {
              callback.onFail(
                  new RequestException("Empty response body.", httpResponse)
              );
            });
            return;
          }

          JsonObject respObj = JsonParser.parseString(httpResponse.body).getAsJsonObject();
          JsonObject v = respObj.get("v").getAsJsonObject();
          int presetSet = v.get("v").getAsInt();

          // Each of the low 10 bits marks whether that preset slot is stored
          List<Integer> presetSetList = new ArrayList<>();
          // Example: a mask of 5 (binary 101) yields [0, 2]; bits 10 and above are ignored, and a
          // mask of 0 yields an empty list, which is still reported as success.
          for (int i = 0; i < 10; i++) {
            int presetExist = (1 << i) & presetSet;
            presetExist = presetExist >> i;
            if (presetExist != 0) {
              presetSetList.add(i);
            }
          }

          defaultHandler.post(() -> {
            callback.onSuccess(presetSetList);
          });
        } catch (Exception e) {
          defaultHandler.post(() -> {
            callback.onFail(new RequestException(e, httpResponse));
          });
        }
      }

      @Override
      public void onFail(final RequestException e) {
        defaultHandler.post(() -> {
          callback.onFail(e);
        });
      }
    });
  }

  /**
   * idx is sent as given, with no check against the 0 to 9 slot range that getPreset reports.
   */
  public void setPreset(int idx) {
    JsonArray array = buildPresetArgument(PresetCommand.SET, idx);
    post(SET_PRESET, null, array.toString(), (HttpRequest.Callback) null);
  }

  public void callPreset(int idx) {
    JsonArray array = buildPresetArgument(PresetCommand.CALL, idx);
    post(CALL_PRESET, null, array.toString(), (HttpRequest.Callback) null);
  }

  public void clearPreset(int idx) {
    JsonArray array = buildPresetArgument(PresetCommand.CLEAR, idx);
    post(CLEAR_PRESET, null, array.toString(), (HttpRequest.Callback) null);
  }

  public static class ZoomAction {
    private static final String PREFIX = "set_zoom_";
    public static final String IN = PREFIX + "tele";
    public static final String OUT = PREFIX + "wide";
    public static final String STOP = PREFIX + "stop";
  }

  public static class RotateAction {
    private static final String PREFIX = "set_pantilt_";
    public static final String UP = PREFIX + "up";
    public static final String DOWN = PREFIX + "down";
    public static final String LEFT = PREFIX + "left";
    public static final String RIGHT = PREFIX + "right";
    public static final String RESET = PREFIX + "home";
    public static final String STOP = PREFIX + "stop";
  }

  public static class PresetCommand {
    public static final String SET = "memory_set";
    public static final String CALL = "memory_recall";
    public static final String CLEAR = "memory_reset";
  }

  /**
   * Values for setControlMode; the strings sent (indirect, direct, default) differ from the
   * constant names.
   */
  public static class ControlMode {
    public static final String ANDROID_ONLY = "indirect";
    public static final String CAMERA_ONLY = "direct";
    public static final String ALL = "default"; // default: support android and camera
  }

}
