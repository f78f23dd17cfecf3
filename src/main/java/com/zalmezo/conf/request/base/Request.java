/*
 * Base request class that pins the transport to one shared HttpRequest and a fixed host and port,
 * and reads each JSON reply's integer code to decide success and choose an error message.
 * Subclasses build bodies with the key/value, map and array helpers and parse replies through the
 * buildCallbackFor helpers.
 */
package com.zalmezo.conf.request.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalmezo.conf.converter.DataConverter;
import com.zalmezo.conf.converter.DataListConverter;
import com.zalmezo.conf.converter.JsonObjectListConverter;
import com.zalmezo.utility.request.HttpRequest;

import java.util.List;

public class Request extends com.zalmezo.utility.request.Request {

  /**
   * Shared by all instances; REQUEST_TIMEOUT and MAX_CONCURRENT_REQUEST are declared below, but as
   * compile-time constants they already hold 1000 and 16 when this initializer runs.
   */
  protected static final HttpRequest httpRequest = new HttpRequest(
      Request.REQUEST_TIMEOUT, Request.MAX_CONCURRENT_REQUEST
  );
  protected static final String host = "127.0.0.1";
  protected static final int port = 8080;
  public static final int REQUEST_TIMEOUT = 1000;
  public static final int MAX_CONCURRENT_REQUEST = 16;

  public static class Key {

    public static final String CODE = "code";
    public static final String V = "v";
    public static final String ID = "id";
    public static final String K = "k";
  }

  public static class Code {

    public static final int SUCCESS = 0;
    public static final int NOT_FOUND = 1;
    public static final int UNSUPPORTED = 2;
    public static final int FORBIDDEN = 3;
    public static final int INVALID_PARAM = 4;

  }

  @Override
  protected HttpRequest getHttpRequest() {
    return httpRequest;
  }

  @Override
  protected String getHost() {
    return host;
  }

  @Override
  protected int getPort() {
    return port;
  }

  @Override
  public boolean checkResponseBody(JsonObject body) {
    // Only code 0 counts as success; a body without code makes get return null, so getAsInt throws
    // a NullPointerException.
    int code = body.get(Key.CODE).getAsInt();
    return isSuccess(code);
  }

  @Override
  public String getErrorMessageFromBody(JsonObject body) {
    int code = body.get(Key.CODE).getAsInt();
    // Code 0 has no case in getErrMsg and so maps to Unknown code., as does any code other than 1
    // to 4.
    return getErrMsg(code);
  }

  protected JsonObject buildKV(String k, String v) {
    JsonObject kv = new JsonObject();
    kv.addProperty(Key.K, k);
    kv.addProperty(Key.V, v);
    return kv;
  }

  /**
   * Same entry as the String overload, but v is stored as a JSON number, e.g. buildKV("preset-no",
   * 3) gives {"k":"preset-no","v":3}.
   */
  protected JsonObject buildKV(String k, int v) {
    JsonObject kv = new JsonObject();
    kv.addProperty(Key.K, k);
    kv.addProperty(Key.V, v);
    return kv;
  }

  protected JsonObject buildMap(String k, String v) {
    JsonObject map = new JsonObject();
    map.addProperty(k, v);
    return map;
  }

  protected JsonObject buildMap(String k, Boolean v) {
    JsonObject map = new JsonObject();
    map.addProperty(k, v);
    return map;
  }

  /**
   * Keeps argument order; with no arguments it returns an empty array.
   */
  protected JsonArray buildArray(JsonElement... elements) {
    JsonArray array = new JsonArray();
    for (JsonElement element : elements) {
      array.add(element);
    }
    return array;
  }

  /**
   * Expects {"v": [{...}, ...]}; throws if v is absent, is not an array or is empty, or if its
   * first element isn't an object.
   */
  protected JsonObject getFirstElementInV(JsonObject respObj) {
    return respObj.get(Key.V).getAsJsonArray().get(0).getAsJsonObject();
  }

  /**
   * The three builders differ only in the converter they pass to buildCallbackForTargetType.
   */
  protected <T> HttpRequest.Callback buildCallbackForData(
      final String url,
      Class<T> tClass,
      Req.Callback<T> callback
  ) {
    return buildCallbackForTargetType(
        url,
        new DataConverter<T>(tClass),
        callback
    );
  }

  protected <T> HttpRequest.Callback buildCallbackForDataList(
      final String url,
      final Class<T> tClass,
      Req.Callback<List<T>> callback
  ) {
    return buildCallbackForTargetType(
        url,
        new DataListConverter<T>(tClass),
        callback
    );
  }

  protected HttpRequest.Callback buildCallbackForJsonObjectList(
      final String url,
      Req.Callback<List<JsonObject>> callback
  ) {
    return buildCallbackForTargetType(
        url,
        new JsonObjectListConverter(),
        callback
    );
  }

  protected boolean isSuccess(int code) {
    return code == Code.SUCCESS;
  }

  protected String getErrMsg(int code) {
    switch (code) {
      case Code.NOT_FOUND:
        return "Not found.";
      case Code.FORBIDDEN:
        return "Operation forbidden.";
      case Code.INVALID_PARAM:
        return "Invalid parameter.";
      case Code.UNSUPPORTED:
        return "Unsupported operation.";
      default:
        return "Unknown code.";
    }
  }

}
