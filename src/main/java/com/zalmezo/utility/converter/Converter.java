package com.zalmezo.utility.converter;

import com.google.gson.JsonObject;

/**
 * Turns a response's JSON root into the type that a request callback receives.
 */
public interface Converter<T> {
    T convert(JsonObject source);
}
