/*
 * Checks the first launch of the dashboard with nobody signed in: the drawer rows and which of
 * them show a plus sign, Appointments selected, the syncing marker shown rather than the offline
 * one, and the sign-in prompt. Pressing the prompt's positive button must start Authenticate for a
 * result with existingAccount set.
 */
package com.velvirex.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHost {
    @Test
    public void startShowsDrawerAppointmentsAndSignInDialog() {
        launch();
        ViewGroup rows = (ViewGroup) dashboard.findViewById(R.id.slideMenuList);
        String[] titles = {"Appointments", "Contacts", "Calendar", "Profile", "Templates", "Settings", "Plan"};
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.slideMenuOptionTitle));
            // Only the first two rows, Appointments and Contacts, carry a visible plus view; every
            // later row must have it gone.
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, rows.getChildAt(i).findViewById(R.id.slideMenuOptionPlus).getVisibility());
        }
        assertTrue(dashboard.selectedFragment instanceof Appointments);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.slideMenuSyncing).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.slideMenuOffline).getVisibility());

        AlertDialog login = dialog();
        assertTrue(login.isShowing());
        assertEquals("Setup your profile or sign in!", shadowOf(login).getMessage().toString());
        press(login, AlertDialog.BUTTON_POSITIVE);
        // Taken from the queue of activities started for a result, so the same intent can be
        // answered with a result below.
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Authenticate.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("existingAccount", false));
        // Cancelled sign-in leaves the app signed out, with no analytics refresh.
        shadowOf(dashboard).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(global.getCurrentUser().LoggedIn());
    }
}
