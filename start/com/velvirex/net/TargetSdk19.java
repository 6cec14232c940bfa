package com.velvirex.net;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * The host as Android behaves for an app that targets SDK 19, like this one, where Robolectric
 * behaves as for the newest SDK.
 */
public class TargetSdk19 {
    /** A toast made from text carries its view (Global.Alert reads it). */
    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    /** A service may be bound by an implicit intent (Plan binds the store's billing service so). */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(service);
        }
    }
}
