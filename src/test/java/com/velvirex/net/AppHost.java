/*
 * Base class for the Robolectric tests. It exposes the Application as Global, binds the billing
 * intent to an in-process billing service, and supplies helpers that drive Dashboard through its
 * drawer, menu, dialogs and fields. Every helper that acts ends with idle(), which advances the
 * paused main looper by a second, so posted results and animations finish before the next assert.
 * Tests usually sign up through the API, launch() Dashboard, then navigate. authenticate must come
 * before signedIn, because signedIn replays its result to the request that authenticate recorded.
 */
package com.velvirex.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

import replacement.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as Dashboard joins it, against the replacement server. */
@RunWith(HostRunner.class)
public abstract class AppHost {
    /**
     * Static, so a single server owned by HostRunner holds the accounts of every test; tests stay
     * apart through unique emails.
     */
    static final ApiServer server = HostRunner.SERVER;
    Global global;
    BillingServiceStandIn billing;
    Dashboard dashboard;
    ActivityController<Dashboard> host;
    /**
     * Set by authenticate and read by signedIn, so the result goes back to the same request.
     */
    ShadowActivity.IntentForResult loginRequest;

    @Before
    public void host() {
        global = (Global) RuntimeEnvironment.getApplication();
        // Requests run where they are made; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        billing = new BillingServiceStandIn(global);
        // Binding the billing intent now reaches billing in this process, so the app's purchase
        // code talks to it directly.
        shadowOf(global).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"),
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    static String email() {
        // Eight characters of a random UUID give each test its own address on the shared server.
        return UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Creates an account through the app's own API, signed in on the device. */
    User signUp(String email) {
        // The callback asserts success with the server's reply as the failure message; idle
        // delivers the result before the current user is read.
        global.GetApi().RegisterUser((ok, data) -> assertTrue(data, ok), "Ann", "Lee", email, "secret");
        idle();
        return global.getCurrentUser();
    }

    Dashboard launch() {
        Intent launch = global.getPackageManager().getLaunchIntentForPackage(global.getPackageName());
        // setup runs create, start, resume and visible; windowFocusChanged(true) then gives the
        // window focus, as on a device.
        host = Robolectric.buildActivity(Dashboard.class, launch).setup().windowFocusChanged(true);
        dashboard = host.get();
        // Its window shows, as on a phone (so a dropdown follows its filter); nothing draws here.
        ReflectionHelpers.setField(ReflectionHelpers.getField(dashboard.getWindow().getDecorView(), "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        idle();
        return dashboard;
    }

    /** Rotated, as a phone recreates it, with the open screen restored from its saved state. */
    void recreate() {
        // recreate destroys the activity and builds it again from saved state, so host.get returns
        // a new Dashboard that the field must follow.
        host.recreate();
        dashboard = host.get();
        idle();
    }

    /** Signed out, the start's dialog opens Authenticate to sign in or to create an account. */
    Authenticate authenticate(boolean existing) {
        launch();
        // On the start dialog, the positive button asks for sign-in and the negative one for a new
        // account.
        press(dialog(), existing ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        loginRequest = shadowOf(dashboard).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the test builds Authenticate from it by
        // hand.
        return Robolectric.buildActivity(Authenticate.class, loginRequest.intent).setup().get();
    }

    /** The finished sign-in returns to Dashboard, which refreshes for the signed-in user. */
    void signedIn(Activity signIn) {
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Delivers Authenticate's result intent to Dashboard under the original request.
        shadowOf(dashboard).receiveResult(loginRequest.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        idle();
        assertTrue(global.getCurrentUser().LoggedIn());
    }

    static void idle() {
        // Advancing the clock by one second also runs delayed posts that fall due within that
        // second, not only work already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @SuppressWarnings("unchecked")
    <T> T shown(Class<T> type) {
        idle();
        // The cast is unchecked: the type argument only names what the caller expects, so a wrong
        // screen fails where it is used, or in an instanceof assert when Object is passed.
        return (T) dashboard.selectedFragment;
    }

    void drawerRow(int position) {
        drawerClick(position, R.id.slideMenuOptionTitle);
    }

    void drawerPlus(int position) {
        drawerClick(position, R.id.slideMenuOptionPlus);
    }

    private void drawerClick(int position, int id) {
        ViewGroup list = (ViewGroup) dashboard.findViewById(R.id.slideMenuList);
        list.getChildAt(position).findViewById(id).performClick();
        idle();
        // The drawer slides shut only as frames are drawn: draw them.
        for (int frame = 0; frame < 40; frame++) {
            // Forty steps of 16 ms make 640 ms of frames, each followed by computeScroll, which is
            // enough for the drawer to finish closing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            dashboard.mDrawerLayout.computeScroll();
        }
    }

    void back() {
        // Calls onKeyDown directly, so Dashboard's own back handling runs, including any
        // unsaved-changes prompt.
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Saved through the app's own API, as its screens save them. */
    User.Contact contact(String first, String last) {
        User.Contact c = new User.Contact();
        // Gets a new id and the current user as owner before it is sent; the callback ignores the
        // result, and idle lets the save complete.
        c.id = User.uid();
        c.user = global.getCurrentUser().account.profile.user;
        c.firstName = first;
        c.lastName = last;
        global.GetApi().SetContact((ok, data) -> { }, c);
        idle();
        return c;
    }

    User.Appointment appointment(String name, long time, String notifications, User.Contact... with) {
        User.Appointment a = new User.Appointment();
        a.id = User.uid();
        a.user = global.getCurrentUser().account.profile.user;
        a.name = name;
        // Seconds since the epoch, narrowed to int.
        a.time = (int) time;
        a.notifications = notifications;
        a.recurring = "once";
        // The reminder falls an hour before the time and is already completed if that hour has
        // passed: a time of now+86400 gives now+82800, pending, while now-86400 gives completed.
        a.reminder = new User.Appointment.Reminder(a.time - 3600, a.time - 3600 > now() ? "pending" : "completed");
        for (User.Contact c : with)
            a.contacts.add(c.id);
        global.GetApi().SetAppointment((ok, data) -> { }, a);
        idle();
        return a;
    }

    static long now() {
        // Whole seconds, the unit the appointment times use.
        return System.currentTimeMillis() / 1000;
    }

    void menu(int itemId) {
        // Calls the open screen's option handler directly with the dashboard menu item of that id.
        dashboard.selectedFragment.OptionItemSelected(dashboard.menu.findItem(itemId));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // A real click, so the dialog's own listener runs; idle then delivers any results.
        dialog.getButton(button).performClick();
        idle();
    }

    static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Needs a TextView at that id; setText fires any text watchers, as typing would.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
