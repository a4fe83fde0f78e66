/*
 * Wraps one shared Gson; fromJson turns a JsonParseException into null while fromJsonType lets it
 * propagate, and getLaunchIntent falls back to ActivityBase when the package has no launch intent.
 */
package com.lt.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host app's plug-in SDK: JSON through Gson, and the app's launch intent.
 */
public class Utils {
    private static final Gson GSON = new Gson();

    public static JsonBuilder newJsonBuilder(int capacity) {
        return new JsonBuilder(capacity);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJsonType(String json, TypeToken<T> type) {
        return GSON.fromJson(json, type.getType());
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static Intent getLaunchIntent(Context context, Bundle extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = new Intent(context, ActivityBase.class);
        if (extras != null) intent.putExtras(extras);
        return intent;
    }

    public static class JsonBuilder {
        private final Map<String, Object> map;

        JsonBuilder(int capacity) {
            map = new HashMap<>(capacity);
        }

        public JsonBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }

        @Override
        public String toString() {
            return toJson(map);
        }
    }
}
