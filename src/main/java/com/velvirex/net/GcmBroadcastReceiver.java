/*
 * Receives the push broadcast, points the same intent at GcmIntentService by setting its
 * component, and starts that service wakefully so the device stays awake until it finishes.
 */
package com.velvirex.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands a push intent to GcmIntentService, holding a wake lock until the service calls
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
    }
}
