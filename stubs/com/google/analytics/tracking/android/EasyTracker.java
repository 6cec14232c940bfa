/* Stand-in for Google Analytics v3's EasyTracker: one tracker for the app, sending nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    public static EasyTracker getInstance(Context context) {
        // The context is unused; the real one reads analytics.xml settings from it.
        if (instance == null)
            instance = new EasyTracker();
        return instance;
    }

    public void activityStart(Activity activity) { }

    public void activityStop(Activity activity) { }
}
