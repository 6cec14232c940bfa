/*
 * Stand-in for Google Play services' GoogleAuthUtil. Google's sign-in is not rebuilt: the token
 * for an account names it ("google:<account>").
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null)
            throw new GoogleAuthException("No account chosen");
        // Works on any thread; Google's throws IllegalStateException on the main one.
        return "google:" + accountName;
    }

    public static void invalidateToken(Context context, String token) { }
}
