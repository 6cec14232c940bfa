/*
 * Exercises the offline queue, the sync alarm and the GCM push path against the test server from
 * AppHost. Saves made while server.refusing is set land in GetUnsynced and in an unsynced file.
 * The tests check how that queue drains through the connectivity broadcast, the alarm's pending
 * intent or an incoming push. The push helper sends a broadcast as GCM would and runs the
 * GcmIntentService it starts on the service's own worker thread, with NO_EXIT in place. Other
 * tests cover SMS pushes, the profile fields sent at launch and the crash relaunch.
 */
package com.velvirex.net;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SyncPushTest extends AppHost {
    /**
     * Allows every permission except exit, which it turns into a SecurityException. Tests install
     * it only around code that may exit and always remove it in a finally block; left in place, it
     * would block exit for the rest of the run.
     */
    static final SecurityManager NO_EXIT = new SecurityManager() {
        @Override public void checkPermission(Permission permission) { }
        @Override public void checkPermission(Permission permission, Object context) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit"); }
    };

    /**
     * Reads whether the SyncEngine component is enabled. The tests expect it enabled while saves
     * are queued and disabled once the queue is empty.
     */
    int receiverState() {
        return global.getPackageManager().getComponentEnabledSetting(new ComponentName(global, SyncEngine.class));
    }

    AlarmManager alarms() {
        return (AlarmManager) global.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void unsyncedSavesQueueShowOfflineAndGoAsOneBatch() {
        String email = email();
        signUp(email);
        launch();
        // From here every server request fails, so the contact below is saved only to the queue.
        // The finally block clears the flag even when an assertion fails, so no later test
        // inherits a refusing server.
        server.refusing = true;
        User.Contact first = contact("Off", "Line");
        try {
            assertEquals("contact", global.GetUnsynced().GetList().get(first.id));
            assertTrue(new File(global.getFilesDir(), "unsynced").exists());
            assertEquals(View.VISIBLE, dashboard.findViewById(R.id.slideMenuOffline).getVisibility());
            assertEquals(View.GONE, dashboard.findViewById(R.id.slideMenuSyncing).getVisibility());
            // Online, the sync alarm retries through the receiver; offline, it waits for the network.
            assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
            // With no active network, the next queued save schedules no alarm while the receiver
            // stays enabled, as the asserts after it check.
            shadowOf((ConnectivityManager) global.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            contact("Still", "Offline");
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
            assertNull(shadowOf(alarms()).getNextScheduledAlarm());
            global.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals(2, global.GetUnsynced().GetList().size()); // not connected: nothing sent
        } finally {
            server.refusing = false;
        }
        // A connected Wi-Fi network plus a connectivity broadcast let the queue go out. Both
        // queued contacts then reach the server, the offline marker hides and the receiver is
        // disabled again.
        shadowOf((ConnectivityManager) global.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(android.net.NetworkInfo.class.cast(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)));
        global.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(global.GetUnsynced().GetList().isEmpty());
        assertEquals(2, server.account(email).path("contacts").size());
        assertEquals(View.GONE, dashboard.findViewById(R.id.slideMenuOffline).getVisibility());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void syncAlarmSendsTheQueue() throws Exception {
        String email = email();
        signUp(email);
        server.refusing = true;
        User.Contact queued = contact("Al", "Arm");
        server.refusing = false;
        // Fires the scheduled alarm's pending intent directly. The batch is still on its way until
        // idle() below, which is what lets the save after it fail in the meantime.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        // A save that fails while the batch is on its way stays queued after the batch succeeds.
        User.Contact late = new User.Contact();
        late.id = User.uid();
        late.user = queued.user;
        server.refusing = true;
        // Only this call meets a refusing server. The flag is cleared before idle(), so the
        // alarm's batch succeeds while this contact stays queued for the second alarm.
        global.GetApi().SetContact((ok, data) -> { }, late);
        server.refusing = false;
        idle();
        assertEquals(queued.id, server.account(email).path("contacts").get(0).path("id").asText());
        assertEquals(java.util.Collections.singletonMap(late.id, "contact"), global.GetUnsynced().GetList());
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        idle();
        assertTrue(global.GetUnsynced().GetList().isEmpty());
    }

    /** A push as GCM delivers it, run through the receiver and the service it starts. */
    void push(String key, String value) {
        // The category must be the app's package for the GCM receiver to match the broadcast. A
        // null key sends a push with no extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(global.getPackageName());
        if (key != null)
            push.putExtra(key, value);
        global.sendBroadcast(push);
        idle();
        Intent started = shadowOf(global).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // IntentService's worker thread handles it, as on a phone, and stops the service when done.
        // A crash there would end the process through DefaultExceptionHandler: the exit is blocked
        // and the relaunch it starts fails the test.
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create();
        System.setSecurityManager(NO_EXIT);
        try {
            service.startCommand(0, 1);
            // Polls every 10 ms until the service stops itself. It fails when an activity is
            // started, which is the crash relaunch and is reported with its CRASHED_FLAG extra, or
            // after 10 seconds with no answer.
            for (long end = System.currentTimeMillis() + 10_000; !shadowOf(service.get()).isStoppedBySelf(); Thread.sleep(10)) {
                Intent crash = shadowOf(global).peekNextStartedActivity();
                if (crash != null || System.currentTimeMillis() > end)
                    fail("the push crashed the app: " + (crash == null ? "no answer" : crash.getStringExtra("CRASHED_FLAG")));
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            System.setSecurityManager(null);
        }
        idle();
    }

    @Test
    public void syncPushAppliesChangesAndDeletions() {
        User user = signUp(email());
        String me = user.account.profile.user;
        launch();
        server.refusing = true;
        User.Contact queued = contact("Que", "Ued"); // waits in the offline queue
        server.refusing = false;
        // The pushed appointment is set 7200 after now() and marked modified 60 before it. The
        // same JSON prefix is reused below with other modified times to test which change wins.
        long at = now() + 7200;
        String appointment = "{\"user\":\"" + me + "\",\"id\":\"p1\",\"name\":\"Pushed\",\"time\":" + at + ",\"modified\":";
        long pushed = now() - 60;
        push("sync", "{\"appointment\":" + appointment + pushed + "}}");
        ListView rows = (ListView) shown(Appointments.class).getView().findViewById(R.id.appointmentsContainer);
        assertEquals(1, rows.getAdapter().getCount()); // the screen refreshed
        assertEquals("Pushed", user.FindAppointment("p1").name);
        push("sync", "{\"contact\":{\"user\":\"" + me + "\",\"id\":\"" + queued.id + "\",\"firstName\":\"Pat\",\"modified\":" + now() + "}}");
        assertEquals("Pat", user.FindContact(queued.id).firstName);
        // Pushing the contact that waited offline also empties the queue, and the drawer switches
        // from offline back to syncing.
        assertTrue(global.GetUnsynced().GetList().isEmpty());
        assertEquals(View.GONE, dashboard.findViewById(R.id.slideMenuOffline).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.slideMenuSyncing).getVisibility());
        push("sync", "{\"profile\":{\"user\":\"" + me + "\",\"email\":\"" + user.account.profile.email
                + "\",\"company\":\"Pushed Co\",\"modified\":" + (now() + 60) + "}}");
        assertEquals("Pushed Co", user.account.profile.company);
        push("sync", "{\"template\":{\"user\":\"" + me + "\",\"id\":\"t1\",\"key\":\"Pushed\",\"modified\":" + now() + "}}");
        assertEquals("Pushed", user.FindTemplate("t1").key);
        User.Appointment mine = user.FindAppointment("p1");
        mine.name = "Mine";
        global.GetApi().SetAppointment((ok, data) -> { }, mine);
        idle();
        // The local edit made through SetAppointment is newer than this push's modified time, so
        // the push is ignored. The next push is newer still and carries deleted, which removes the
        // appointment and empties the list.
        push("sync", "{\"appointment\":" + appointment + pushed + "}}"); // older than the edit: kept
        assertEquals("Mine", user.FindAppointment("p1").name);
        push("sync", "{\"appointment\":" + appointment + (now() + 60) + "},\"deleted\":true}");
        assertNull(user.FindAppointment("p1"));
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void deletedMessagesPushFetchesTheWholeAccountAndRefreshesTheScreen() {
        String email = email();
        User user = signUp(email);
        User.Contact kept = contact("Jonas", "Berg");
        User.Contact gone = contact("Mina", "Sato");
        ((ArrayNode) server.account(email).path("contacts")).remove(1); // Mina, deleted on the server
        launch();
        // Indexes follow the drawer order checked in StartTest: 1 opens Contacts here and 4 below
        // opens Templates.
        drawerRow(1);
        ListView rows = (ListView) shown(Contacts.class).getView().findViewById(R.id.contactsContainer);
        assertEquals(2, rows.getChildCount());
        // A deleted_messages push makes the app take the server's whole account, so the contact
        // removed only on the server disappears and the open list redraws.
        push("message_type", "deleted_messages");
        assertNull(user.FindContact(gone.id));
        assertEquals(1, rows.getChildCount()); // the open list shows the server's account
        push("sync", "{\"contact\":{\"user\":\"" + kept.user + "\",\"id\":\"" + kept.id + "\",\"firstName\":\"Jo\",\"modified\":" + now() + "}}");
        assertEquals("Jo", text(rows.getChildAt(0), R.id.single_contact_title));
        drawerRow(4);
        rows = (ListView) shown(Templates.class).getView().findViewById(R.id.templatesContainer);
        ((ArrayNode) server.account(email).path("templates")).addObject().put("user", kept.user).put("id", "t2").put("key", "Added");
        // The template added on the server above must show as the second row once the whole
        // account is fetched again.
        push("message_type", "deleted_messages");
        assertEquals("Added", text(rows.getChildAt(1), R.id.single_template_title));
        server.refusing = true; // with no reply the account stays as it is
        push("message_type", "deleted_messages");
        server.refusing = false;
        assertEquals("Added", user.FindTemplate("t2").key);
    }

    @Test
    public void smsPushIsSentAndEachMessageReportedOnItsOwn() throws Exception {
        signUp(email());
        // Two messages with distinct ids, a1 and a2, are sent so that the result of each can be
        // told apart in the server records.
        push("sms", "{\"to\":\"5550100\",\"text\":\"See you at 9\",\"id\":\"a1\",\"when\":1700000000,\"user\":\"u1\"}");
        ShadowSmsManager.TextMultipartParams first = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", first.getDestinationAddress());
        assertEquals("See you at 9", first.getParts().get(0));
        push("sms", "{\"to\":\"5550101\",\"text\":\"See you at 10\",\"id\":\"a2\",\"when\":1700003600,\"user\":\"u1\"}");
        ShadowSmsManager.TextMultipartParams second = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The phone reports each message's result through that message's sent intent.
        second.getSentIntents().get(0).send(global, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        // The second message's failure is reported first, so each report must come through its own
        // intent rather than the latest message. a1 is recorded in sms_sent with its when value,
        // and a2 only in store_error with the error name and its number.
        first.getSentIntents().get(0).send(global, Activity.RESULT_OK, null);
        idle();
        List<Map<String, String>> sent = server.records("sms_sent");
        assertTrue(sent.stream().anyMatch(r -> r.get("id").equals("a1") && r.get("when").equals("1700000000")));
        assertTrue(sent.stream().noneMatch(r -> r.get("id").equals("a2")));
        List<Map<String, String>> errors = server.records("store_error");
        assertTrue(errors.stream().anyMatch(r -> r.get("description").equals("RESULT_ERROR_RADIO_OFF") && r.get("data").equals("5550101")));
        assertTrue(errors.stream().noneMatch(r -> r.get("data").equals("5550100")));
        // Reported, each message's receivers are let go.
        first.getDeliveryIntents().get(0).send(global, Activity.RESULT_OK, null);
        idle();
        // Once a1 is delivered and a2 has failed, no receiver whose first action starts with SMS_
        // may remain registered.
        assertTrue(shadowOf(global).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.getAction(0).startsWith("SMS_")));
    }

    @Test
    public void afterSignInPhoneGeoPushAndOpeningReachTheServer() {
        String email = email();
        User user = signUp(email);
        // Set before launch, since the profile the launch sends carries the line number. The
        // server's recorded ip must also reach the local profile's geo.
        shadowOf((TelephonyManager) global.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550123");
        launch();
        assertEquals("5550123", server.account(email).path("profile").path("phone").asText());
        assertEquals("127.0.0.1", server.account(email).path("profile").path("geo").path("ip").asText());
        assertEquals("127.0.0.1", user.account.profile.geo.ip);
        String device = user.account.profile.device;
        assertTrue(device.startsWith("gcm-"));
        assertEquals(device, server.account(email).path("profile").path("device").asText());
        String me = user.account.profile.user;
        assertTrue(server.records("misc_log").stream().anyMatch(r -> r.get("event").equals("appOpened") && r.get("user").equals(me)));
    }

    @Test
    public void crashRelaunchesTheAppWhichLogsIt() {
        String email = email();
        User user = signUp(email);
        // Calls the app's default handler by hand with NO_EXIT in place. Its exit surfaces as the
        // SecurityException caught below, and fail() runs only if the handler returns without
        // exiting.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof DefaultExceptionHandler);
        System.setSecurityManager(NO_EXIT);
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler ends the process");
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(null);
        }
        // The handler starts Dashboard before exiting. Building that activity from the same intent
        // makes it log the crash with the user and the message, and show the recovery toast.
        Intent relaunch = shadowOf(global).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), relaunch.getComponent().getClassName());
        ActivityController<Dashboard> relaunched = Robolectric.buildActivity(Dashboard.class, relaunch).setup();
        idle();
        assertEquals("App recovered from crash", toast());
        String me = user.account.profile.user;
        assertTrue(server.records("misc_log").stream().anyMatch(r -> r.get("event").equals("uncaughtException")
                && r.get("user").equals(me) && r.get("data").contains("boom")));
        // One crash is reported once: a rotation does not report it again.
        ShadowToast.reset();
        // Runs the relaunched Dashboard through a configuration change with the same intent.
        // Neither a new toast nor a second log entry may follow.
        relaunched.recreate();
        idle();
        assertNull(toast());
        assertEquals(1, server.records("misc_log").stream().filter(r -> r.get("event").equals("uncaughtException")
                && r.get("user").equals(me)).count());
    }
}
