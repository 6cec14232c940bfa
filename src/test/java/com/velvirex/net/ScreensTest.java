/*
 * Robolectric tests of Dashboard's screens as a signed-in user sees them: drawer and back
 * navigation, the appointments list, the calendar week, and the appointment, contact and template
 * forms and lists. Each test builds its data through AppHost's contact and appointment helpers or
 * through the screens, launches Dashboard, then checks both the views and the account on the
 * server. Helpers open a row's options and pick an entry, type into the contacts dropdown until
 * its filter catches up, and search a view tree for a widget class. AddressBook serves a single
 * contact for the import test.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppHost {
    @Test
    public void drawerPlusBackAndUnsavedChangesPrompt() {
        signUp(email());
        launch();
        // The drawer rows in order, 0 to 6, each paired with the screen it opens.
        Class<?>[] screens = {Appointments.class, Contacts.class, CalendarView.class, Profile.class,
                Templates.class, Settings.class, Plan.class};
        // Walked from last to first, so every tap changes the screen.
        for (int i = screens.length - 1; i >= 0; i--) {
            drawerRow(i);
            assertTrue(screens[i].isInstance(shown(Object.class)));
        }
        drawerRow(1);
        // Back from Contacts returns to Appointments.
        back();
        assertTrue(shown(Object.class) instanceof Appointments);

        // The plus on row 0 opens a new appointment form.
        drawerPlus(0);
        assertTrue(shown(Object.class) instanceof SetAppointment);
        back(); // nothing to save: the form leaves at once
        assertTrue(shown(Object.class) instanceof Appointments);

        drawerPlus(1);
        SetContact form = shown(SetContact.class);
        type(form.getView(), R.id.setContactFirstName, "Cy");
        // Leaving a contact form after typing a name raises a prompt: negative stays on the form,
        // neutral leaves without saving.
        drawerRow(0);
        AlertDialog prompt = dialog();
        assertEquals("There are unsaved contact changes", shadowOf(prompt).getMessage().toString());
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(Object.class) instanceof SetContact);
        drawerRow(0);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(Object.class) instanceof Appointments);
        // Leaving through neutral saved nothing.
        assertTrue(global.getCurrentUser().account.contacts.isEmpty());
    }

    @Test
    public void appointmentsListSortsFiltersAndBadges() {
        signUp(email());
        User.Contact ann = contact("Ann", "Lee");
        User.Contact bo = contact("Bo", "Ng");
        User.Appointment past = appointment("Past visit", now() - 86400, "sms", ann);
        User.Appointment soon = appointment("Soon visit", now() + 86400, "", ann, bo);
        launch();
        Appointments list = shown(Appointments.class);
        ListView rows = (ListView) list.getView().findViewById(R.id.appointmentsContainer);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(soon, rows.getAdapter().getItem(0)); // all: newest first
        View pastRow = rows.getAdapter().getView(1, null, rows);
        // The past appointment, with sms notifications and a completed reminder, shows as
        // Reminded, with its contact's full name.
        assertEquals("Reminded", text(pastRow, R.id.single_appointment_status));
        assertEquals("Ann Lee", text(pastRow, R.id.single_appointment_contacts));
        // The upcoming appointment has no notifications, so its status text is hidden.
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.single_appointment_status).getVisibility());

        menu(2); // Past
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(past, rows.getAdapter().getItem(0));
        // The first menu item's title shows the chosen filter.
        assertEquals("Past", dashboard.menu.getItem(0).getTitle().toString());

        // The sort is kept: a new list opens on it, here filtered to Bo, who has no past ones.
        contactOptions(bo, 2);
        list = shown(Appointments.class);
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.appointmentsContactFilter).getVisibility());
        assertEquals("Bo Ng", text(list.getView(), R.id.appointmentsContactName));
        assertEquals(list.getString(R.string.appointments_no_contact_past), text(list.getView(), R.id.appointmentsNoneHint));
        menu(1); // Upcoming
        rows = (ListView) list.getView().findViewById(R.id.appointmentsContainer);
        assertEquals(soon, rows.getAdapter().getItem(0));

        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals(2, dialog().getListView().getCount()); // two contacts: no "Edit contact"
        // Entry 0 opens the appointment in the form.
        choose(dialog(), 0);
        SetAppointment edit = shown(SetAppointment.class);
        assertEquals("Soon visit", text(edit.getView(), R.id.setAppointmentName));
    }

    @Test
    public void createAppointmentRefusesEachMissingFieldThenSaves() throws Exception {
        signUp(email());
        User.Contact ann = contact("Ann", "Lee");
        launch();
        menu(5); // Create, on Appointments
        SetAppointment form = shown(SetAppointment.class);
        View v = form.getView();
        assertEquals("Appointment", text(v, R.id.setAppointmentName)); // the default template's
        // Menu item 3 saves; missing fields are reported one at a time: contacts, then name, then
        // date.
        menu(3);
        assertEquals("You have not selected any contacts for this appointment!", toast());

        // Typing an existing contact's full name adds that contact as a button and empties the
        // field, as the asserts below show.
        pickContact(form, "Ann Lee");
        ViewGroup chosen = (ViewGroup) v.findViewById(R.id.setAppointmentSelectedContacts);
        assertEquals("Ann Lee", ((Button) chosen.getChildAt(0)).getText().toString());
        assertEquals(1, chosen.getChildCount());
        assertEquals("", form.contacts.getText().toString());
        type(v, R.id.setAppointmentName, "");
        menu(3);
        assertEquals("You have not given this appointment a name!", toast());
        type(v, R.id.setAppointmentName, "Checkup");
        menu(3);
        assertEquals("You have not given this appointment a date!", toast());

        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 2);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        v.findViewById(R.id.setAppointmentSetDate).performClick();
        idle();
        // The date picker is the DialogFragment tagged DateDialog; the pickers are found by class
        // inside its AlertDialog.
        AlertDialog date = (AlertDialog) ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("DateDialog")).getDialog();
        find(date.getWindow().getDecorView(), DatePicker.class).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        find(date.getWindow().getDecorView(), TimePicker.class).setCurrentHour(10);
        find(date.getWindow().getDecorView(), TimePicker.class).setCurrentMinute(30);
        press(date, AlertDialog.BUTTON_POSITIVE);
        // Rounds down to the whole minute, in seconds: 1,700,000,123,456 ms / 60000 = 28,333,335
        // minutes, times 60 = 1,700,000,100 s, matching DateDialog's zeroed seconds.
        int time = (int) (when.getTimeInMillis() / 60000 * 60);
        // The form keeps the picked time, in seconds, as the date button's tag.
        assertEquals(time, v.findViewById(R.id.setAppointmentSetDate).getTag());

        // A reminder of zero is refused; two is accepted below.
        type(v, R.id.setAppointmentReminderNumber, "0");
        menu(3);
        assertEquals("The reminder time is invalid!", toast());
        type(v, R.id.setAppointmentReminderNumber, "2");
        ((Spinner) v.findViewById(R.id.setAppointmentReminderIntervals)).setSelection(1); // hours
        EditText format = (EditText) v.findViewById(R.id.setAppointmentFormat);
        format.getText().clear(); // as the keyboard edits it
        menu(3);
        assertEquals("You have set notifications to be sent out but no message format is set!", toast());

        // The message takes variables at the cursor, and the preview fills them in.
        format.requestFocus();
        idle();
        // Focusing the format field first shows a hint dialog; checking its box turns the template
        // help setting off.
        AlertDialog hint = dialog();
        ((android.widget.CheckBox) hint.findViewById(R.id.dialogFormatHintCheckbox)).setChecked(true);
        press(hint, AlertDialog.BUTTON_POSITIVE);
        assertFalse(global.GetImplicitSettings().GetShowTemplateHelp());
        format.getText().append("Hi ");
        // The variables button opens a list whose pick is inserted at the cursor, so the cursor is
        // moved to the end between the two picks.
        v.findViewById(R.id.setAppointmentButton).performClick();
        idle();
        choose(dialog(), 5); // Contact's first name
        format.setSelection(format.length());
        v.findViewById(R.id.setAppointmentButton).performClick();
        idle();
        choose(dialog(), 4); // My last name
        assertEquals("Hi {contact first name}{my last name}", format.getText().toString());
        // The preview fills in Ann from the chosen contact and Lee from the signed-up user's last
        // name.
        assertEquals("Hi AnnLee", text(v, R.id.setAppointmentPreview));

        ((Spinner) v.findViewById(R.id.setAppointmentCCMeOptions)).setSelection(3);
        ((Spinner) v.findViewById(R.id.setAppointmentRecurring)).setSelection(3);
        // CC-me position 3 saves as email|sms, and recurring position 3 as weekly.
        menu(3);
        assertEquals("Appointment saved", toast());
        assertTrue(shown(Object.class) instanceof Appointments);
        JsonNode saved = server.account(global.getCurrentUser().account.profile.email).path("appointments").get(0);
        assertEquals("Checkup", saved.path("name").asText());
        assertEquals(ann.id, saved.path("contacts").get(0).asText());
        assertEquals(time, saved.path("time").asInt());
        // Two hours before the appointment: time - 7200 seconds.
        assertEquals(time - 7200, saved.path("reminder").path("when").asInt());
        assertEquals("pending", saved.path("reminder").path("status").asText());
        assertEquals("email|sms", saved.path("ccMe").asText());
        assertEquals("weekly", saved.path("recurring").asText());
        assertEquals("Hi {contact first name}{my last name}", saved.path("format").asText());

        // Editing it shows what was saved.
        ListView rows = (ListView) shown(Appointments.class).getView().findViewById(R.id.appointmentsContainer);
        // Row 0 is the only appointment; option 0 reopens it for editing.
        rows.getAdapter().getView(0, null, rows).performClick();
        choose(dialog(), 0);
        v = shown(SetAppointment.class).getView();
        assertEquals("2", text(v, R.id.setAppointmentReminderNumber));
        assertEquals(1, ((Spinner) v.findViewById(R.id.setAppointmentReminderIntervals)).getSelectedItemPosition());
        assertEquals("Save Changes", text(v, R.id.setAppointmentSave));
        // Rotated with the variable list open, the list closes with the text it inserted into.
        v.findViewById(R.id.setAppointmentFormat).requestFocus();
        v.findViewById(R.id.setAppointmentButton).performClick();
        idle();
        AlertDialog variables = dialog();
        assertEquals("Template Variables", shadowOf(variables).getTitle().toString());
        recreate();
        assertFalse(variables.isShowing());
        // The form itself comes back with the saved name.
        assertEquals("Checkup", text(shown(SetAppointment.class).getView(), R.id.setAppointmentName));
    }

    @Test
    public void deleteAppointmentAfterConfirming() {
        signUp(email());
        User.Contact ann = contact("Ann", "Lee");
        appointment("Checkup", now() + 3600, "", ann);
        launch();
        ListView rows = (ListView) shown(Appointments.class).getView().findViewById(R.id.appointmentsContainer);
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals(3, dialog().getListView().getCount()); // one contact: "Edit contact" too
        // Option 1 asks for confirmation; confirming removes the appointment from the list, the
        // account and the server.
        choose(dialog(), 1);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(global.getCurrentUser().account.appointments.isEmpty());
        assertEquals(0, server.account(global.getCurrentUser().account.profile.email).path("appointments").size());
    }

    @Test
    public void calendarWeekPlotsNavigatesAndCreatesOnSecondTap() {
        signUp(email());
        User.Contact ann = contact("Ann", "Lee");
        // Midnight today, stepped back to the Sunday on or before it, where the week view starts.
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            sunday.add(Calendar.DATE, -1);
        // Week start in seconds; the appointment lies 3 days and 9 hours later, on Wednesday at
        // 09:00.
        long week = sunday.getTimeInMillis() / 1000;
        appointment("Checkup", week + 3 * 86400 + 9 * 3600, "", ann);
        launch();
        drawerRow(2);
        CalendarView calendar = shown(CalendarView.class);
        // Exactly the Sunday midnight computed above.
        assertEquals(week, calendar.calStartStamp);
        assertEquals(1, calendar.calendarAppointmentHolder.getChildCount());
        assertEquals("Ann Lee - Checkup", ((android.widget.TextView) calendar.calendarAppointmentHolder.getChildAt(0)).getText().toString());
        String thisWeek = calendar.weekSpinner.getSelectedItem().toString();

        calendar.getView().findViewById(R.id.calendarNavForward).performClick();
        idle();
        // Within 3600 s, because a daylight-saving change during the week can move local midnight
        // by an hour.
        assertEquals(week + 7 * 86400, calendar.calStartStamp, 3600);
        assertEquals(0, calendar.calendarAppointmentHolder.getChildCount());
        calendar.getView().findViewById(R.id.calendarNavBack).performClick();
        idle();
        assertEquals(thisWeek, calendar.weekSpinner.getSelectedItem().toString());
        calendar.weekSpinner.setSelection(18); // two weeks back
        idle();
        assertEquals(week - 14 * 86400, calendar.calStartStamp, 3600);
        // Position 22 is the week shown at launch.
        calendar.weekSpinner.setSelection(22);
        idle();
        assertEquals(week, calendar.calStartStamp);
        recreate(); // the same week comes back
        calendar = shown(CalendarView.class);
        assertEquals(week, calendar.calStartStamp);

        // Tapping a plotted appointment opens it in the form.
        calendar.calendarAppointmentHolder.getChildAt(0).performClick();
        assertEquals("Checkup", text(shown(SetAppointment.class).getView(), R.id.setAppointmentName));

        drawerRow(2);
        calendar = shown(CalendarView.class);
        // Child 2 is the column two days after Sunday; x lies just inside it, past the header gap.
        View tuesday = calendar.columnHeaders.getChildAt(2);
        float x = tuesday.getLeft() + calendar.headerGap + 1;
        // timeRows is indexed by hour, so 14 is the 14:00 row.
        View twoPm = calendar.timeRows[14];
        // The first tap shows the highlighter on the cell; a second tap on the same cell creates
        // an appointment there.
        for (int tap = 0; tap < 2; tap++) {
            // The touch event gives the row the x position of the tap before the click acts on it.
            twoPm.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, 5, 0));
            twoPm.performClick();
            idle();
            if (tap == 0)
                assertEquals(View.VISIBLE, calendar.highlighter.getVisibility());
        }
        SetAppointment created = shown(SetAppointment.class);
        // Checked first within an hour, then exactly against Sunday plus two days at 14:00 as
        // Calendar computes it.
        assertEquals((int) (week + 2 * 86400 + 14 * 3600), created.appointment.time, 3600);
        sunday.add(Calendar.DATE, 2);
        sunday.set(Calendar.HOUR_OF_DAY, 14);
        assertEquals((int) (sunday.getTimeInMillis() / 1000), created.appointment.time);
    }

    @Test
    public void contactsListSortsKeptWithCountsAndOptions() {
        signUp(email());
        User.Contact ann = contact("Ann", "Zed");
        User.Contact bo = contact("Bo", "Adams");
        appointment("Soon", now() + 3600, "", ann);
        appointment("Before", now() - 3600, "", ann);
        launch();
        drawerRow(1);
        ListView rows = (ListView) shown(Contacts.class).getView().findViewById(R.id.contactsContainer);
        // The default order puts Ann Zed first, and her row counts one upcoming and one past
        // appointment.
        assertEquals(ann, rows.getAdapter().getItem(0));
        View annRow = rows.getAdapter().getView(0, null, rows);
        assertEquals("1 Upcoming", text(annRow, R.id.single_contact_status));
        assertEquals("1 Past", text(annRow, R.id.single_contact_top_right));
        // Bo has no appointments, so his status is hidden.
        assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.single_contact_status).getVisibility());
        menu(1); // last name
        assertEquals(bo, rows.getAdapter().getItem(0));
        // Leaving Contacts and coming back keeps the chosen sort.
        drawerRow(0);
        drawerRow(1);
        rows = (ListView) shown(Contacts.class).getView().findViewById(R.id.contactsContainer);
        assertEquals(bo, rows.getAdapter().getItem(0)); // kept
        menu(2); // upcoming appointments
        assertEquals(ann, rows.getAdapter().getItem(0));

        contactOptions(ann, 1); // Create appointment
        ViewGroup chosen = (ViewGroup) shown(SetAppointment.class).getView().findViewById(R.id.setAppointmentSelectedContacts);
        assertEquals("Ann Zed", ((Button) chosen.getChildAt(0)).getText().toString());
    }

    @Test
    public void createAndEditContactWithinThePlanLimit() {
        signUp(email());
        launch();
        drawerPlus(1);
        View v = shown(SetContact.class).getView();
        // A new contact form offers Create and hides Delete.
        assertEquals("Create contact", text(v, R.id.setContactSave));
        assertEquals(View.GONE, v.findViewById(R.id.setContactDelete).getVisibility());
        v.findViewById(R.id.setContactSave).performClick();
        assertEquals("Must have first or last name", toast());
        type(v, R.id.setContactLastName, "Dee");
        type(v, R.id.setContactPhoneNumber, "(555) 123-4567");
        v.findViewById(R.id.setContactSave).performClick();
        idle();
        assertEquals("Contact saved", toast());
        assertTrue(shown(Object.class) instanceof Appointments);
        JsonNode stored = server.account(global.getCurrentUser().account.profile.email).path("contacts").get(0);
        // Stored as digits only: (555) 123-4567 becomes 5551234567.
        assertEquals("5551234567", stored.path("phone").asText());

        User.Contact dee = global.getCurrentUser().account.contacts.get(0);
        // Option 0 on a row edits the contact; the form then offers Save changes, and menu item 3
        // saves.
        contactOptions(dee, 0);
        v = shown(SetContact.class).getView();
        assertEquals("Save changes", text(v, R.id.setContactSave));
        type(v, R.id.setContactFirstName, "Cy");
        menu(3);
        assertEquals("Cy", server.account(global.getCurrentUser().account.profile.email).path("contacts").get(0).path("firstName").asText());

        // Fills the account up to the plan's contact limit through the API, so the next create is
        // refused.
        while (global.getCurrentUser().account.contacts.size() < global.getCurrentUser().account.profile.plan.contacts)
            contact("More", "People");
        drawerPlus(1);
        AlertDialog limit = dialog();
        assertEquals("You have reached the maximum number of contacts for the free plan. Please upgrade to create more.",
                shadowOf(limit).getMessage().toString());
        // The limit dialog's positive button goes to Plan.
        press(limit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(Object.class) instanceof Plan);
    }

    @Test
    public void newContactFromTypedNameReturnsToTheAppointment() throws Exception {
        signUp(email());
        launch();
        menu(5);
        SetAppointment form = shown(SetAppointment.class);
        type(form.getView(), R.id.setAppointmentName, "Intro");
        // A name that matches no contact turns the dropdown's first entry into an offer to create
        // it.
        pickContact(form, "Zed Quinn");
        View offer = form.adapter.getView(0, null, (ViewGroup) form.contacts.getParent());
        assertEquals("Create contact \"Zed Quinn\"", ((android.widget.TextView) offer).getText().toString());
        // Calls the field's item listener directly with the offer view at position 0.
        form.contacts.listener.onItemClick(null, offer, 0, 0);
        View v = shown(SetContact.class).getView();
        // The typed name is split at the space into first and last.
        assertEquals("Zed", text(v, R.id.setContactFirstName));
        assertEquals("Quinn", text(v, R.id.setContactLastName));
        assertEquals("Create & add to appointment", text(v, R.id.setContactSave));
        // Saving returns to the appointment form with the name kept and the new contact added.
        v.findViewById(R.id.setContactSave).performClick();
        form = shown(SetAppointment.class);
        assertEquals("Intro", text(form.getView(), R.id.setAppointmentName));
        ViewGroup chosen = (ViewGroup) form.getView().findViewById(R.id.setAppointmentSelectedContacts);
        assertEquals("Zed Quinn", ((Button) chosen.getChildAt(0)).getText().toString());
    }

    @Test
    public void importContactFromTheAddressBook() {
        // Registers AddressBook under the contacts authority, so the import's queries reach it.
        org.robolectric.Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        signUp(email());
        launch();
        drawerPlus(1);
        SetContact form = shown(SetContact.class);
        menu(1); // Import
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick with the URI of contact 7.
        shadowOf(dashboard).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent()
                .setData(android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, 7)));
        idle();
        // ParsePage reads the form back as a Contact: Mary Ann Lee is split at its first space,
        // and the type-2 number is kept as digits only.
        User.Contact imported = form.ParsePage();
        assertEquals("Mary", imported.firstName);
        assertEquals("Ann Lee", imported.lastName);
        assertEquals("5550199", imported.phone); // the mobile number
        assertEquals("mary@example.com", imported.email);
    }

    /** The host's address book, holding one contact, id 7, with a home and a mobile number. */
    public static class AddressBook extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(android.net.Uri uri) { return null; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers by path: phone rows, email rows, or else the contact row, whose id is the
            // last path segment.
            String path = uri.getPath();
            android.database.MatrixCursor rows;
            if (path.startsWith("/data/phones")) {
                rows = new android.database.MatrixCursor(new String[] {"data1", "data2"});
                // data1 holds the number and data2 its type; in ContactsContract, 1 is home and 2
                // is mobile.
                rows.addRow(new Object[] {"555-0100", 1});
                rows.addRow(new Object[] {"555-0199", 2});
            } else if (path.startsWith("/data/emails")) {
                rows = new android.database.MatrixCursor(new String[] {"data1"});
                rows.addRow(new Object[] {"mary@example.com"});
            } else {
                rows = new android.database.MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
                rows.addRow(new Object[] {uri.getLastPathSegment(), "Mary Ann Lee", "1"});
            }
            return rows;
        }
    }

    @Test
    public void deleteContactRefusedWhileInUse() {
        signUp(email());
        User.Contact ann = contact("Ann", "Lee");
        User.Contact bo = contact("Bo", "Ng");
        appointment("Checkup", now() + 3600, "", ann);
        launch();
        contactOptions(ann, 0);
        // Ann has an appointment, so Delete shows a refusal instead of a confirmation.
        shown(SetContact.class).getView().findViewById(R.id.setContactDelete).performClick();
        assertEquals("Cannot delete contact in use", shadowOf(dialog()).getTitle().toString());
        drawerRow(1);
        contactOptions(bo, 0);
        shown(SetContact.class).getView().findViewById(R.id.setContactDelete).performClick();
        AlertDialog sure = dialog();
        press(sure, AlertDialog.BUTTON_POSITIVE);
        assertSame(sure, dialog()); // left without an unsaved-changes prompt
        assertTrue(shown(Object.class) instanceof Contacts);
        assertNull(global.getCurrentUser().FindContact(bo.id));
        assertNotNull(global.getCurrentUser().FindContact(ann.id));
        assertEquals(1, server.account(global.getCurrentUser().account.profile.email).path("contacts").size());
    }

    @Test
    public void templatesCreateEditDefaultDeleteAndUse() {
        signUp(email());
        launch();
        drawerRow(4);
        ListView rows = (ListView) shown(Templates.class).getView().findViewById(R.id.templatesContainer);
        assertEquals("Default", text(rows.getAdapter().getView(0, null, rows), R.id.single_template_status));
        menu(0);
        View v = shown(SetTemplate.class).getView();
        // Default is the existing template's name, so the first save is refused.
        type(v, R.id.setTemplateKey, "Default");
        type(v, R.id.setAppointmentName, "Quick call");
        type(v, R.id.setAppointmentDurationHours, "0");
        type(v, R.id.setAppointmentDurationMinutes, "15");
        // Menu item 2 saves the template.
        menu(2);
        assertEquals("Another template already has this name.", toast());
        type(v, R.id.setTemplateKey, "Short");
        menu(2);
        assertEquals("Template saved", toast());
        String email = global.getCurrentUser().account.profile.email;
        assertEquals(2, server.account(email).path("templates").size());

        rows = (ListView) shown(Templates.class).getView().findViewById(R.id.templatesContainer);
        User.Template shortOne = (User.Template) rows.getAdapter().getItem(1);
        TextView duration = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.single_template_top_right);
        assertEquals("15 minutes", duration.getText().toString());
        assertNotEquals(Color.WHITE, duration.getCurrentTextColor()); // readable on the white list
        templateOptions(rows, 1, 3); // Make default
        assertEquals(shortOne.id, global.getCurrentUser().account.profile.template);
        assertEquals(shortOne.id, server.account(email).path("profile").path("template").asText());
        templateOptions(rows, 0, 2); // Delete the old default
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, server.account(email).path("templates").size());

        templateOptions(rows, 0, 1); // Edit
        v = shown(SetTemplate.class).getView();
        assertEquals("Short", text(v, R.id.setTemplateKey));
        type(v, R.id.setAppointmentName, "Call back");
        // The form's own save button returns to Templates.
        v.findViewById(R.id.setAppointmentSave).performClick();
        assertEquals("Call back", server.account(email).path("templates").get(0).path("name").asText());
        rows = (ListView) shown(Templates.class).getView().findViewById(R.id.templatesContainer);
        templateOptions(rows, 0, 0); // Create appointment
        v = shown(SetAppointment.class).getView();
        assertEquals("Call back", text(v, R.id.setAppointmentName));
        // The new appointment takes its name and its duration from the template.
        assertEquals("15", text(v, R.id.setAppointmentDurationMinutes));
    }

    void templateOptions(ListView rows, int row, int option) {
        rows.getAdapter().getView(row, null, rows).performClick();
        choose(dialog(), option);
    }

    /** Types into the focused contacts field, its dropdown showing, until the dropdown has caught up. */
    void pickContact(SetAppointment form, String name) throws InterruptedException {
        form.contacts.requestFocus();
        form.contacts.setText(name);
        // Tries up to 200 rounds of 10 ms, idling each time so the filter result is published,
        // until the adapter's lastFilter equals the lowercased text; if that never happens it
        // returns without failing.
        for (int i = 0; i < 200 && !form.adapter.lastFilter.equals(form.contacts.getText().toString().toLowerCase()); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, root included, returning the first view of that class, or null when none is
        // found.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens the Contacts row options for a contact and picks one. */
    void contactOptions(User.Contact contact, int option) {
        drawerRow(1);
        Contacts contacts = shown(Contacts.class);
        ListView rows = (ListView) contacts.getView().findViewById(R.id.contactsContainer);
        // Taps every row whose contact has the given id; the options dialog that opens is the one
        // picked from.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((User.Contact) rows.getAdapter().getItem(i)).id.equals(contact.id))
                rows.getAdapter().getView(i, null, rows).performClick();
        choose(dialog(), option);
    }
}
