/*
 * Wraps a map so that each call to toString builds a JSON object text from the map's current
 * entries.
 */
package com.lanveria.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * A map sent to Lua as a JSON object.
 */
public class JsonUtil {
    private final Map<?, ?> map;

    public JsonUtil(Map<?, ?> map) {
        this.map = map;
    }

    @Override
    public String toString() {
        return new JSONObject(map).toString();
    }
}
