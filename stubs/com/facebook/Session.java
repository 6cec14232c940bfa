/*
 * Stand-in for the Facebook SDK's Session. Facebook's sign-in is not rebuilt: opening for read
 * signs in the stand-in identity at once, with a token naming it ("facebook:<email>").
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {
    public static final String IDENTITY = "facebook.user@example.com";
    private static Session active;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) { }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class Builder {
        public Builder(Context context) { }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    /** No token is ever cached on the device. */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void openForRead(OpenRequest request) {
        accessToken = "facebook:" + IDENTITY;
        state = SessionState.OPENED;
        // The callback runs at once on the calling thread, and a request without one throws.
        // Facebook's SDK calls back as its login flow proceeds.
        request.callback.call(this, state, null);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false; Facebook's returns true for a result its login produced.
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }
}
