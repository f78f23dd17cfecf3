/*
 * Reads the array under "v" of an answer's root with Gson, one element at a time, as objects of
 * the given class, keeping the array's order.
 */
package com.zalmezo.conf.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the array "v" of the answer as a list of T.
 */
public class DataListConverter<T> extends Converter<List<T>> {

    private static final Gson gson = new Gson();

    private final Class<T> tClass;

    public DataListConverter(Class<T> tClass) {
        this.tClass = tClass;
    }

    @Override
    public List<T> convert(JsonObject source) {
        List<T> list = new ArrayList<>();
        // getAsJsonArray throws when "v" is not an array, and a missing "v" throws here too; an
        // empty array gives an empty list.
        for (JsonElement element : source.get("v").getAsJsonArray()) {
            list.add(gson.fromJson(element, tClass));
        }
        return list;
    }
}
