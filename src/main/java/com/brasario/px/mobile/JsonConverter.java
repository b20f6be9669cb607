/*
 * Converts between JSON text and Java maps: toJson goes through PxUtils, while fromJson and toMap
 * walk a JSONObject recursively, turning objects into LinkedHashMaps, arrays into ArrayLists and
 * JSON null into Java null.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.PxUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts maps to JSON text and back; nested objects become mutable maps and arrays lists.
 */
class JsonConverter {

    String toJson(Map<String, ?> map) {
        return PxUtils.toJsonObject(map).toString();
    }

    Map<String, Object> fromJson(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    Map<String, Object> toMap(JSONObject object) {
        // A LinkedHashMap keeps keys in the order the JSONObject's iterator gives them.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged; a JSON null is kept as a null
        // value, not dropped, so {"a":[1,{"b":null}]} becomes {a=[1, {b=null}]}.
        return value == JSONObject.NULL ? null : value;
    }
}
