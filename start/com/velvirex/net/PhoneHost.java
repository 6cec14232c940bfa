/*
 * Groups Robolectric shadows, each changing one platform behaviour the app meets at run time. They
 * share no state, and Robolectric applies each one only where it is listed among a run's shadows.
 */
package com.velvirex.net;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The host as a phone behaves for this app: as Android does for an app that targets SDK 19,
 * where Robolectric behaves as for the newest SDK, and with a SIM to send SMS from.
 */
public class PhoneHost {
    /** A toast made from text carries its view (Global.Alert reads it). */
    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The base shadow keeps the text only in its own state. Setting a TextView as the view
            // lets code that calls getView read that text.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            // setView is called on the real Toast, so this TextView is what getView returns.
            toast.setView(view);
            return toast;
        }
    }

    /** A service may be bound by an implicit intent (Plan binds the store's billing service so). */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // Android 5.0 (SDK 21) began rejecting implicit service intents, so the check runs
            // only for apps targeting 21 or later. An app targeting 19 passes through unchecked.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(service);
        }
    }

    /**
     * A filter runs as Android's own does: on a worker thread, its results published later on
     * the main thread. No method here, so Android's own code runs (Robolectric's ShadowFilter ran
     * both at once, on the calling thread).
     */
    @Implements(Filter.class)
    public static class Filters {
    }

    /** SMS go out through the phone's SIM (the host has no telephony service to ask for it). */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            // Every SmsManager here reports subscription 1, whatever the base shadow would give.
            return 1;
        }
    }
}
