package com.zalmezo.conf.converter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the array "v" of the answer as a list of JsonObject.
 */
public class JsonObjectListConverter extends Converter<List<JsonObject>> {

    @Override
    public List<JsonObject> convert(JsonObject source) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : source.get("v").getAsJsonArray()) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }
}
