/*
 * Tests of the Profile, Settings and Plan screens, each starting from a fresh sign-up. Edits are
 * made in the views, saved through menu item 2, and checked against the account on the server.
 * Profile edits survive a recreate and raise a prompt when leaving. The Plan tests drive upgrades
 * against the bound billing service, first unpaid and then paid.
 */
package com.velvirex.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileSettingsPlanTest extends AppHost {
    @Test
    public void profileShowsPromptsAndSaves() {
        String email = email();
        signUp(email);
        launch();
        drawerRow(3);
        Profile profile = shown(Profile.class);
        View v = profile.getView();
        assertEquals(email, text(v, R.id.profileEmail));
        assertEquals("Ann", text(v, R.id.profileFirstName));
        type(v, R.id.profileCompany, "Acme");
        type(v, R.id.profilePhone, "555 010 9999");
        int tokyo = 0;
        // Searches for Asia/Tokyo because positions depend on the zone list; an id not in the list
        // would run past its end and throw.
        while (!profile.TzInfoList.get(tokyo).id.equals("Asia/Tokyo"))
            tokyo++;
        profile.TZone.setSelection(tokyo);
        // Items show the UTC offset, here +09:00, before the city.
        assertTrue(profile.TZone.getSelectedItem().toString().startsWith("(UTC+09:00) Tokyo"));

        recreate(); // the edits come back, and are still unsaved
        assertEquals("Acme", text(shown(Profile.class).getView(), R.id.profileCompany));
        drawerRow(0);
        AlertDialog prompt = dialog();
        assertEquals("There are unsaved profile changes", shadowOf(prompt).getMessage().toString());
        // Negative stays on Profile, keeping the edits for the save below.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(Object.class) instanceof Profile);
        menu(2);
        assertEquals("Profile saved", toast());
        JsonNode saved = server.account(email).path("profile");
        assertEquals("Acme", saved.path("company").asText());
        // The typed spaces are dropped: 555 010 9999 is stored as 5550109999.
        assertEquals("5550109999", saved.path("phone").asText());
        assertEquals("Asia/Tokyo", saved.path("timezone").asText());
    }

    @Test
    public void settingsTabsRadiosAndSubjectAreSaved() {
        String email = email();
        signUp(email);
        launch();
        drawerRow(5);
        View v = shown(Settings.class).getView();
        // Settings adds two action-bar tabs, and the messaging panel shows first.
        assertEquals(2, dashboard.getSupportActionBar().getTabCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.settingsTabMessaging).getVisibility());
        // Without a phone number the account was made for server reminders and email forwarding.
        assertTrue(((RadioButton) v.findViewById(R.id.settingRemindersRadio3)).isChecked());
        assertEquals(View.GONE, v.findViewById(R.id.settingRemindersText1).getVisibility());
        ((RadioButton) v.findViewById(R.id.settingRemindersRadio1)).setChecked(true);
        // Choosing the first reminder radio shows its own text and hides the third's, so only one
        // explanation is visible.
        assertEquals(View.VISIBLE, v.findViewById(R.id.settingRemindersText1).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.settingRemindersText3).getVisibility());
        assertTrue(((RadioButton) v.findViewById(R.id.settingReplyForwardingRadio2)).isChecked());
        ((RadioButton) v.findViewById(R.id.settingReplyForwardingRadio1)).setChecked(true);

        // Selecting tab 1 swaps the visible panel from messaging to email.
        dashboard.getSupportActionBar().getTabAt(1).select();
        assertEquals(View.VISIBLE, v.findViewById(R.id.settingsTabEmail).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.settingsTabMessaging).getVisibility());
        EditText subject = (EditText) v.findViewById(R.id.setAppointmentFormat);
        assertEquals("EMAIL SUBJECT", text(v, R.id.widgetFormatTitle));
        // The subject already reads Appointment reminder, so the append produces the stored
        // subjectText.
        subject.getText().append(" for {appointment name}");
        menu(2);
        assertEquals("Settings saved", toast());
        JsonNode messaging = server.account(email).path("profile").path("messaging");
        // Reminder radio 1 saves as device|server, and reply-forwarding radio 1 as sms.
        assertEquals("device|server", messaging.path("sms").path("priority").asText());
        assertEquals("sms", messaging.path("sms").path("replyForwarding").asText());
        assertEquals("Appointment reminder for {appointment name}", messaging.path("email").path("subjectText").asText());
    }

    /** Opens Plan, which offers every plan but the current one. */
    Plan openPlan() {
        launch();
        drawerRow(6);
        Plan plan = shown(Plan.class);
        ViewGroup offers = (ViewGroup) plan.getView().findViewById(R.id.planList);
        // Three offers are listed because the current Free plan is left out.
        assertEquals(3, offers.getChildCount());
        assertEquals("Free", text(plan.getView(), R.id.planCurrentName));
        assertEquals("10 Contact Limitation", text(plan.getView(), R.id.planCurrentDesc));
        assertEquals("Premium", text(offers.getChildAt(1), R.id.planDesc));
        return plan;
    }

    /** Taps Upgrade on an offered plan: 1 is Premium. */
    static void upgrade(Plan plan, int offer) {
        ((ViewGroup) plan.getView().findViewById(R.id.planList)).getChildAt(offer).findViewById(R.id.planUpgrade).performClick();
        idle();
    }

    @Test
    public void upgradeStartsNothingWhileBillingAnswersUnpaid() {
        signUp(email());
        upgrade(openPlan(), 1);
        // With billing answering unpaid, no purchase intent is started and the plan stays Free.
        assertNull(shadowOf(dashboard).getLastIntentSenderRequest());
        assertEquals("Free", global.getCurrentUser().account.profile.plan.description);
    }

    @Test
    public void paidUpgradeStoresThePlanAndSendsThePurchase() {
        String email = email();
        signUp(email);
        // From here on, billing hands out a purchase intent for the chosen product.
        billing.setPaid(true);
        Plan plan = openPlan();
        upgrade(plan, 0); // another plan first, its purchase backed out of
        // Sending the intent sender starts an activity whose sku extra names the product, showing
        // which offer was tapped.
        shadowOf(dashboard).getLastIntentSenderRequest().send();
        assertEquals("plan_economy_02", shadowOf(global).getNextStartedActivity().getStringExtra("sku"));
        // A cancelled result for the purchase flow is delivered by hand and leaves the plan
        // unchanged before Premium is tried.
        dashboard.onActivityResult(Plan.PURCHASE_FLOW, Activity.RESULT_CANCELED, null);
        upgrade(plan, 1);
        assertEquals(Plan.PURCHASE_FLOW, shadowOf(dashboard).getLastIntentSenderRequest().requestCode);
        shadowOf(dashboard).getLastIntentSenderRequest().send();
        assertEquals("plan_premium_01", shadowOf(global).getNextStartedActivity().getStringExtra("sku"));
        // The click was also logged to the server's misc_log records.
        assertTrue(server.records("misc_log").stream().anyMatch(r -> r.get("event").equals("upgradePurchaseClicked")));
        // Purchase data whose token, t-1, the app copies into the stored plan.
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"orderId\":\"o-1\",\"productId\":\"plan_premium_01\",\"purchaseToken\":\"t-1\",\"purchaseState\":0}");
        dashboard.onActivityResult(Plan.PURCHASE_FLOW, Activity.RESULT_OK, purchase);
        idle();
        assertEquals("Purchased subscription successfully", toast());
        assertEquals("Premium", text(plan.getView(), R.id.planCurrentName));
        JsonNode stored = server.account(email).path("profile").path("plan");
        assertEquals("plan_premium_01", stored.path("id").asText());
        // Premium raises the stored contact limit to 3000.
        assertEquals(3000, stored.path("contacts").asInt());
        assertEquals("t-1", stored.path("play").path("token").asText());
    }
}
