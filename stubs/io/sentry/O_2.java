package io.sentry;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for Sentry's scope, kept under its minified name: the tags of the events in it. */
public final class O_2 {

    final Map<String, String> tags = new TreeMap<>();

    public void setTag(String key, String value) {
        tags.put(key, value);
    }
}
