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
