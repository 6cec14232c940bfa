/* Stand-in for the Facebook SDK's AppEventsLogger: logs nothing. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) { }
}
