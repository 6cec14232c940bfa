/*
 * Drives each sign-in route through Robolectric and checks the user it leaves signed in: the
 * Google account picker, the Facebook and Microsoft buttons, and the web page flow in AuthWebView.
 * Each button test opens Authenticate through the inherited authenticate helper and presses a
 * provider button. It then lets queued work run with idle() and reads the current user from
 * global. The two web tests share webSignIn, which loads the provider page and hands it a chosen
 * redirect URL.
 */
package com.velvirex.net;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.Session;
import com.microsoft.live.LiveAuthClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppHost {
    @Test
    public void googleSignInRetriesOnceAfterARefusedToken() {
        Authenticate auth = authenticate(true);
        auth.findViewById(R.id.authBtnGoogle).performClick();
        chooseAccount(auth, "not-an-email"); // the server refuses its token: the picker opens again
        chooseAccount(auth, "gina@example.com");
        signedIn(auth);
        assertEquals("gina@example.com", global.getCurrentUser().account.profile.email);
    }

    /**
     * Answers the picker that was started last for a result. It must be the
     * Authenticate.GOOGLE_AUTH request, and it is answered with RESULT_OK and the given name under
     * KEY_ACCOUNT_NAME. idle() then lets the sign-in attempt finish, so a refused name has already
     * reopened the picker before the next call reads it.
     */
    void chooseAccount(Authenticate auth, String account) {
        ShadowActivity.IntentForResult picker = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(Authenticate.GOOGLE_AUTH, picker.requestCode);
        shadowOf(auth).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        idle();
    }

    @Test
    public void facebookSignIn() {
        Authenticate auth = authenticate(false);
        auth.findViewById(R.id.authBtnFacebook).performClick();
        idle();
        signedIn(auth);
        assertEquals(Session.IDENTITY, global.getCurrentUser().account.profile.email);
    }

    @Test
    public void microsoftSignIn() {
        Authenticate auth = authenticate(true);
        auth.findViewById(R.id.authBtnWindows).performClick();
        idle();
        signedIn(auth);
        assertEquals(LiveAuthClient.IDENTITY, global.getCurrentUser().account.profile.email);
        // The callback asserts that the server's login check names the live provider. idle() lets
        // the call complete, so the assertion runs before the test ends.
        global.GetApi().LoginCheck((ok, data) -> assertTrue(data, data.contains("\"live\"")), LiveAuthClient.IDENTITY);
        idle();
    }

    AuthWebView webSignIn(String redirect) {
        AuthWebView page = Robolectric.buildActivity(AuthWebView.class, new Intent()
                .putExtra("authService", "Google").putExtra("suspectedEmail", "web@example.com")).setup().get();
        WebView browser = (WebView) page.findViewById(R.id.webView1);
        assertTrue(shadowOf(browser).getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/auth"));
        // Calls the page's WebViewClient with the redirect, as the browser would on leaving the
        // provider. The page must finish on success and on refusal alike, so callers tell the
        // cases apart by the result code.
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, redirect);
        idle();
        assertTrue(page.isFinishing());
        return page;
    }

    @Test
    public void webSignInSendsTheRedirectsToken() {
        AuthWebView page = webSignIn("http://localhost/#access_token=google:web@example.com&token_type=Bearer&state=google");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("web@example.com", global.getCurrentUser().account.profile.email);
    }

    @Test
    public void webSignInEndsCancelledWhenTheServerRefusesTheToken() {
        AuthWebView page = webSignIn("http://localhost/#access_token=forged&state=google");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals("Authentication failed", toast());
        assertFalse(global.getCurrentUser().LoggedIn());
    }
}
