/*
 * Stand-in for Google Play services' GoogleCloudMessaging. Registration gives this install an id
 * of its own, kept in the app's preferences; getMessageType reads the push intent as GCM does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object per call; Google's returns one shared instance.
        return new GoogleCloudMessaging(context);
    }

    /**
     * Sender ids are ignored and no network is used, so this never throws IOException as Google's
     * can.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm", 0);
        String id = prefs.getString("registrationId", null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            prefs.edit().putString("registrationId", id).commit();
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
