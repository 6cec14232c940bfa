/*
 * Stand-in for the Live SDK's LiveAuthClient. Microsoft's sign-in is not rebuilt: login signs in
 * the stand-in identity at once, with a token naming it ("live:<email>").
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
    public static final String IDENTITY = "live.user@example.com";

    public LiveAuthClient(Context context, String clientId) { }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        // Scopes are ignored and onAuthError is never called.
        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession("live:" + IDENTITY), null);
    }
}
