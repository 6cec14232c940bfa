package com.velvirex.net;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppHost {
    @Test
    public void drawerPlusBackAndUnsavedChangesPrompt() {
        signUp(email());
        launch();
        Class<?>[] screens = {Appointments.class, Contacts.class, CalendarView.class, Profile.class,
                Templates.class, Settings.class, Plan.class};
        for (int i = screens.length - 1; i >= 0; i--) {
            drawerRow(i);
            assertTrue(screens[i].isInstance(shown(Object.class)));
        }
        drawerRow(1);
        back();
        assertTrue(shown(Object.class) instanceof Appointments);

        drawerPlus(0);
        assertTrue(shown(Object.class) instanceof SetAppointment);
        back(); // nothing to save: the form leaves at once
        assertTrue(shown(Object.class) instanceof Appointments);

        drawerPlus(1);
        SetContact form = shown(SetContact.class);
        type(form.getView(), R.id.setContactFirstName, "Cy");
        drawerRow(0);
        AlertDialog prompt = dialog();
        assertEquals("There are unsaved contact changes", shadowOf(prompt).getMessage().toString());
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(Object.class) instanceof SetContact);
        drawerRow(0);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(Object.class) instanceof Appointments);
        assertTrue(global.getUser_2().account.contacts.isEmpty());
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
        assertEquals("Pending", text(pastRow, R.id.single_appointment_status));
        assertEquals("Ann Lee", text(pastRow, R.id.single_appointment_contacts));
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.single_appointment_status).getVisibility());

        menu(2); // Past
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(past, rows.getAdapter().getItem(0));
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
        menu(3);
        assertEquals("You have not selected any contacts for this appointment!", toast());

        pickContact(form, "Ann Lee");
        ViewGroup chosen = (ViewGroup) v.findViewById(R.id.setAppointmentSelectedContacts);
        assertEquals("Ann Lee", ((Button) chosen.getChildAt(0)).getText().toString());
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
        AlertDialog date = (AlertDialog) ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("DateDialog")).getDialog();
        find(date.getWindow().getDecorView(), DatePicker.class).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        find(date.getWindow().getDecorView(), TimePicker.class).setCurrentHour(10);
        find(date.getWindow().getDecorView(), TimePicker.class).setCurrentMinute(30);
        press(date, AlertDialog.BUTTON_POSITIVE);
        int time = (int) (when.getTimeInMillis() / 60000 * 60);
        assertEquals(time, v.findViewById(R.id.setAppointmentSetDate).getTag());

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
        AlertDialog hint = dialog();
        ((android.widget.CheckBox) hint.findViewById(R.id.dialogFormatHintCheckbox)).setChecked(true);
        press(hint, AlertDialog.BUTTON_POSITIVE);
        assertFalse(global.GetImplicitSettings().GetShowTemplateHelp());
        format.getText().append("Hi ");
        v.findViewById(R.id.setAppointmentButton).performClick();
        idle();
        choose(dialog(), 5); // Contact's first name
        format.setSelection(format.length());
        v.findViewById(R.id.setAppointmentButton).performClick();
        idle();
        choose(dialog(), 4); // My last name
        assertEquals("Hi {contact first name}{my last name}", format.getText().toString());
        assertEquals("Hi AnnLee", text(v, R.id.setAppointmentPreview));

        ((Spinner) v.findViewById(R.id.setAppointmentCCMeOptions)).setSelection(3);
        ((Spinner) v.findViewById(R.id.setAppointmentRecurring)).setSelection(3);
        menu(3);
        assertEquals("Appointment saved", toast());
        assertTrue(shown(Object.class) instanceof Appointments);
        JsonNode saved = server.account(global.getUser_2().account.profile.email).path("appointments").get(0);
        assertEquals("Checkup", saved.path("name").asText());
        assertEquals(ann.id, saved.path("contacts").get(0).asText());
        assertEquals(time, saved.path("time").asInt());
        assertEquals(time - 7200, saved.path("reminder").path("when").asInt());
        assertEquals("pending", saved.path("reminder").path("status").asText());
        assertEquals("email|sms", saved.path("ccMe").asText());
        assertEquals("weekly", saved.path("recurring").asText());
        assertEquals("Hi {contact first name}{my last name}", saved.path("format").asText());

        // Editing it shows what was saved.
        ListView rows = (ListView) shown(Appointments.class).getView().findViewById(R.id.appointmentsContainer);
        rows.getAdapter().getView(0, null, rows).performClick();
        choose(dialog(), 0);
        v = shown(SetAppointment.class).getView();
        assertEquals("2", text(v, R.id.setAppointmentReminderNumber));
        assertEquals(1, ((Spinner) v.findViewById(R.id.setAppointmentReminderIntervals)).getSelectedItemPosition());
        assertEquals("Save Changes", text(v, R.id.setAppointmentSave));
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
        choose(dialog(), 1);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(global.getUser_2().account.appointments.isEmpty());
        assertEquals(0, server.account(global.getUser_2().account.profile.email).path("appointments").size());
    }

    /** Types into the contacts field; an exact name is taken at once, as its dropdown does. */
    void pickContact(SetAppointment form, String name) throws InterruptedException {
        form.contacts.setText(name);
        for (int i = 0; i < 200 && !form.adapter.lastFilter.equals(name.toLowerCase()); i++) {
            Thread.sleep(10);
            idle();
        }
        form.adapter.getView(0, null, (ViewGroup) form.contacts.getParent());
        idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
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
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((User.Contact) rows.getAdapter().getItem(i)).id.equals(contact.id))
                rows.getAdapter().getView(i, null, rows).performClick();
        choose(dialog(), option);
    }
}
