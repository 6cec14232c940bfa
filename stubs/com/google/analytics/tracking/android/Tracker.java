/* Stand-in for Google Analytics v3's Tracker: sends nothing. */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    /**
     * Keeps nothing; the real one applies the value to later hits.
     */
    public void set(String key, String value) { }

    public void send(Map<String, String> hit) { }
}
