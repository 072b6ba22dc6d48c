// Stand-in for the app's backend (a replacement server for the tests and the start): JSON helpers.
package com.bellevan.exampl.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Replies are built as ordered maps and lists and written with Gson, nulls included.
 */
public final class Json {

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    /** obj("a", 1, "b", "x") gives {"a":1,"b":"x"}, keys in order. */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    public static String write(Object o) {
        return GSON.toJson(o);
    }

    /** The Rails error shape the app parses: {"errors":{field:[message]}}. */
    public static Map<String, Object> errors(String field, String message) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put(field, new String[]{message});
        return obj("errors", fields);
    }

    /** The time as the app writes and reads it: yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC. */
    public static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
