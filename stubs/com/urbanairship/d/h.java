/*
 * Never filled: a returns the default.
 */
package com.urbanairship.d;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the push library's preferences: values by key, with a default. */
public class h {
    private final Map<String, String> values = new HashMap<String, String>();

    public String a(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }
}
