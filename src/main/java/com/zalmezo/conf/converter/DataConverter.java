/*
 * Reads the "v" member of an answer's JSON root as one object of the given class with Gson and
 * ignores any other member.
 */
package com.zalmezo.conf.converter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Reads "v" of the answer as one T.
 */
public class DataConverter<T> extends Converter<T> {

    private static final Gson gson = new Gson();

    private final Class<T> tClass;

    public DataConverter(Class<T> tClass) {
        this.tClass = tClass;
    }

    @Override
    public T convert(JsonObject source) {
        // If the root has no "v", get returns null and Gson's fromJson gives null.
        return gson.fromJson(source.get("v"), tClass);
    }
}
