/*
 * Edits one contact, either new or already stored, and can hand it back to an appointment that is
 * being edited. onCreateView picks the contact from saved state, from an id in the arguments, or
 * creates a new one (first checking the plan limit). It then fills the form and wires the save
 * button and the menu. Saving, deleting and the unsaved-changes prompt all read the form through
 * ParsePage and send the result with the API's SetContact. They then either reopen the appointment
 * screen with its serialized state or restore the previous fragment. The leavable flag lets
 * RequestLeave skip its prompt once the screen has already been finished.
 */
package com.velvirex.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class SetContact extends Dashboard.LiveUpdatable {
	Global global;
	Dashboard dashboard;
	User.Contact contact;
	User user;
	View v;
	User.Appointment appointment;
	MenuItem saveItem;
	
	/**
	 * Set true once the screen has saved, deleted or shown the plan-limit prompt, so that
	 * RequestLeave lets navigation go ahead without comparing the form against the stored contact.
	 */
	boolean leavable = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_set_contact, container, false);
		
		dashboard = (Dashboard)getActivity();
		dashboard.selectedFragment = this;
		global = (Global)dashboard.getApplication();
		user = global.getCurrentUser();
		
		// Retrieve existing contact (if passed)
		if (savedInstanceState != null) {
			// Restoring from saved state uses the serialized form contents written by
			// onSaveInstanceState, so unsaved edits survive recreation.
			contact = user.ParseContact(savedInstanceState.getString("state"));
			String appointmentState = savedInstanceState.getString("appointmentState");
			if (appointmentState != null) {
				appointment = user.ParseAppointment(appointmentState);
			}
		}
		else {
			String contactId = getArguments().getString("contact");
			String partialContact = getArguments().getString("partialContact");
			if (contactId != null)
				contact = user.FindContact(contactId);
			// Reached both when no id was passed and when the id matched no stored contact; either
			// way a fresh contact with a new uid is built.
			if (contact == null) {
				CheckPlanLimit();
				contact = new User.Contact();
				contact.id = User.uid();
				contact.user = user.account.profile.user;
				
				// The name is split on the first space only, so "Ana Maria Lopez" gives first
				// "Ana" and last "Maria Lopez", while a single word leaves the last name as "".
				if (partialContact != null) {
					String[] nameSplit = partialContact.toString().split(" ", 2);
					contact.firstName = nameSplit[0];
					contact.lastName = nameSplit.length == 1 ? "" : nameSplit[1];
				}
			}
			
			// This is read after CheckPlanLimit has run, but the dialog's buttons only fire later,
			// by which time appointment is set and DetermineExit can return to it.
			String appointmentState = getArguments().getString("appointmentState");
			if (appointmentState != null) {
				appointment = user.ParseAppointment(appointmentState);
			}
		}
		
		// Setup save button
		View.OnClickListener saveClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveChanges();
			}
		};
		((Button)v.findViewById(R.id.setContactSave)).setOnClickListener(saveClick);
		
		((EditText)v.findViewById(R.id.setContactPhoneNumber)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		// If the menu was created before this fragment, MenuReady must be called here; otherwise
		// saveItem stays null and the labels are never set.
		if (dashboard.menu != null) // Refresh menu render if already rendered
			MenuReady(dashboard.menu);
		
		DisplayContact();
		
		// Log display
		Tracker easyTracker = EasyTracker.getInstance(global);
		easyTracker.set("&cd", "SetContact");
		easyTracker.send(MapBuilder.createAppView().build());
		
		return v;
	}
	
	public void onSaveInstanceState(Bundle b) {
		// Stores what is currently on the form, not the stored contact, along with the appointment
		// being edited if there is one.
		b.putString("state", user.SerializeContact(ParsePage()));
		if (appointment != null)
			b.putString("appointmentState", user.SerializeAppointment(appointment));
	}
	
	/**
	 * Prompts when the account already holds at least as many contacts as the plan allows (for
	 * example 50 contacts with a limit of 50). Cancel, dismissal and Upgrade all move away from
	 * this screen. Cancel and dismissal return to the appointment if one is attached, otherwise to
	 * the previous fragment.
	 */
	void CheckPlanLimit() {
		if (user.account.contacts.size() >= user.account.profile.plan.contacts) {
			global.GetApi().MiscLog(new ApiWrapper.ResponseListener() { public void Response(boolean success, String data) { } }, "contactLimitPrompt", "{}");
			// Set before leaving so RequestLeave does not ask about unsaved changes on the
			// still-blank form.
			leavable = true;
			String message;
			if (user.account.profile.plan.id.equals("default"))
				message = "You have reached the maximum number of contacts for the free plan. Please upgrade to create more.";
			else
				message = "You have reached the maximum number of contacts for this plan. Please upgrade to create more.";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Contact limit reached")
			       .setMessage(message);
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (!DetermineExit())
						dashboard.RestorePreviousFragment();
				}
			});
			
			builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dashboard.DisplayFragment(new Plan());
					global.GetApi().MiscLog(new ApiWrapper.ResponseListener() { public void Response(boolean success, String data) { } }, "upgradePlanClicked", "{}");
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (!DetermineExit())
						dashboard.RestorePreviousFragment();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Must run only after saveItem is assigned, which MenuReady does first. Labels depend on
	 * whether the contact already exists in the account and whether an appointment is attached.
	 * The delete button is hidden for new contacts and when returning to an appointment, so it
	 * only gets a listener for an existing contact edited on its own.
	 */
	public void SetupButtons() {
		Button deleteButton = (Button)v.findViewById(R.id.setContactDelete);
		if (user.FindContact(contact.id) == null) {
			if (appointment == null) {
				saveItem.setTitle("Create");
				((Button)v.findViewById(R.id.setContactSave)).setText("Create contact");
			}
			else {
				saveItem.setTitle("Create & Add");
				((Button)v.findViewById(R.id.setContactSave)).setText("Create & add to appointment");
			}
			deleteButton.setVisibility(View.GONE);
		}
		else {
			if (appointment == null) {
				saveItem.setTitle("Save");
				((Button)v.findViewById(R.id.setContactSave)).setText("Save changes");
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeleteContact();
					}
				});
			}
			else {
				deleteButton.setVisibility(View.GONE);
				saveItem.setTitle("Save & Return");
				((Button)v.findViewById(R.id.setContactSave)).setText("Save & return to appointment");
			}
		}
	}
	
	public void DeleteContact() {
		// Deletion is refused if any appointment in the account lists this contact's id, and the
		// confirmation is then never shown.
		for (User.Appointment appointment : user.account.appointments) {
			if (appointment.contacts.contains(contact.id)) {
				AlertDialog alertDialog = new AlertDialog.Builder(dashboard).create();
				alertDialog.setTitle("Cannot delete contact in use");
				alertDialog.setMessage("This contact is used in appointment(s) and cannot be deleted.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
				alertDialog.show();
				return;
			}
		}
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The deletion is sent as a normal SetContact call with the Stripped flag
						// set; the empty listener means the response is not inspected.
						contact.Stripped = true;
						global.GetApi().SetContact(new ApiWrapper.ResponseListener() { public void Response(boolean success, String data) { } }, contact);
						leavable = true;
						// Only reached when no stored appointment uses the contact, but the
						// appointment being edited may still hold the id in its unsaved list, so
						// it is removed before that state is passed back.
						if (appointment != null) {
							if (appointment.contacts.contains(contact.id)) {
								appointment.contacts.remove(contact.id);
							}
							Bundle b = new Bundle();
							b.putString("state", user.SerializeAppointment(appointment));
							dashboard.DisplaySetAppointment(b);
						}
						else {
							dashboard.RestorePreviousFragment();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		builder
			.setMessage("Are you sure you want to delete this contact?")
			.setPositiveButton("Yes", dialogClickListener)
			.setNegativeButton("Cancel", dialogClickListener)
			.show();
	}
	
	/**
	 * Rebuilds the menu from scratch. Ids 1, 2 and 3 are matched in OptionItemSelected. The save
	 * item starts as "Create" and SetupButtons relabels it.
	 */
	public void MenuReady(Menu menu) {
		dashboard.getSupportActionBar().setTitle("");
		menu.clear();
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, "Import"), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, Menu.NONE, "Cancel"), MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Create");
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		SetupButtons();
	}
	
	public void OptionItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case 3:
				SaveChanges();
				return;
			case 1:
				dashboard.DisplayContactDialog();
				return;
			case 2:
				if (!DetermineExit())
					dashboard.RestorePreviousFragment();
				return;
		}
	}
	
	/**
	 * Returns true only when it has navigated back to the attached appointment. Callers restore
	 * the previous fragment themselves when it returns false, and HandleBack passes the result on
	 * as whether back was handled.
	 */
	boolean DetermineExit() {
		if (appointment != null) {
			Bundle b = new Bundle();
			b.putString("state", user.SerializeAppointment(appointment));
			dashboard.DisplaySetAppointment(b);
			return true;
		}
		else
			return false;
	}
	/**
	 * Null arguments leave the matching field untouched, so a partial import keeps whatever the
	 * user had already typed.
	 */
	void PopulateFields(String firstName, String lastName, String phone, String email) {
		if (firstName != null)
			((EditText)v.findViewById(R.id.setContactFirstName)).setText(firstName);
		
		if (lastName != null)
			((EditText)v.findViewById(R.id.setContactLastName)).setText(lastName);
		
		if (phone != null) {
			((EditText)v.findViewById(R.id.setContactPhoneNumber)).setText(phone);
		}
		
		if (email != null)
			((EditText)v.findViewById(R.id.setContactEmailAddress)).setText(email);
	}
	/**
	 * Each row of the returned contact URI is processed in turn. Phones are queried only when
	 * HAS_PHONE_NUMBER is "1", and emails are always queried by the same contact id. Several rows
	 * would each overwrite the form, so the last one wins.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Cursor cursor = dashboard.managedQuery(data.getData(), null, null, null, null);
			
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				List<String> emails = new ArrayList<String>();
				List<String> numbers = new ArrayList<String>();
				List<Integer> numberTypes = new ArrayList<Integer>();
				if (hasPhone.equalsIgnoreCase("1")) {
					Cursor phones = dashboard.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { contactId }, null
					);
					while (phones.moveToNext()) {
						numbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						int numberType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						numberTypes.add(numberType);
					}
					phones.close();
				}
				
				// Attempt mobile
				String phoneToUse = null;
				// Every mobile number overwrites the previous one, so the last mobile entry is
				// chosen; for example, types [home, mobile, mobile] pick the third number.
				for (int i = 0; i < numbers.size(); i++)
					if (numberTypes.get(i) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
						phoneToUse = numbers.get(i);
				
				// Attempt first available otherwise
				if (phoneToUse == null)
					phoneToUse = numbers.isEmpty() ? null : numbers.get(0);
				
				Cursor emailsQuery = dashboard.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { contactId }, null
				);
				while (emailsQuery.moveToNext())
					emails.add(emailsQuery.getString(emailsQuery.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
				emailsQuery.close();
				
				if (name == null)
					name = "";
				String[] nameSplit = name.split(" ", 2);
				
				// A one-word name passes null as the last name, so the last-name field keeps its
				// current text; only the first email found is used.
				PopulateFields(nameSplit[0], nameSplit.length == 1 ? null : nameSplit[1], numbers.isEmpty() ? null : phoneToUse, emails.isEmpty() ? null : emails.get(0));
			}
		}
	}
	/**
	 * Builds a new contact from the form, keeping the original id and modified value. The phone
	 * keeps only digits, so "(555) 123-4567" becomes "5551234567", undoing the formatting added by
	 * PhoneNumberFormattingTextWatcher.
	 */
	User.Contact ParsePage() {
		final User.Contact newContact = new User.Contact();
		newContact.modified = contact.modified;
		newContact.id = contact.id;
		newContact.user = user.account.profile.user;
		newContact.firstName = ((EditText)v.findViewById(R.id.setContactFirstName)).getText().toString();
		newContact.lastName = ((EditText)v.findViewById(R.id.setContactLastName)).getText().toString();
		newContact.email = ((EditText)v.findViewById(R.id.setContactEmailAddress)).getText().toString();
		newContact.phone = ((EditText)v.findViewById(R.id.setContactPhoneNumber)).getText().toString().replaceAll("[^\\d]", "");
		return newContact;
	}
	void SaveChanges() {
		final User.Contact newContact = ParsePage();
		
		// Both names empty blocks the save; either one alone is enough.
		if (newContact.firstName.equals("") && newContact.lastName.equals("")) {
			global.Alert("Must have first or last name");
			return;
		}
		
		global.GetApi().SetContact(new ApiWrapper.ResponseListener() { public void Response(boolean success, String data) { } }, newContact);
		leavable = true;
		
		if (appointment != null) {
			boolean addContact = true;
			
			// The id is appended only if the appointment does not already list it, so saving an
			// existing attendee does not duplicate it.
			for (String contactId : appointment.contacts) {
				if (contactId.equals(newContact.id)) {
					addContact = false;
					break;
				}
			}
			if (addContact)
				appointment.contacts.add(newContact.id);
			
			Bundle b = new Bundle();
			b.putString("state", user.SerializeAppointment(appointment));
			dashboard.DisplaySetAppointment(b);
		}
		else
			dashboard.RestorePreviousFragment();
		
		// The alert is shown after navigation has already been started.
		global.Alert("Contact saved");
	}
	
	private void DisplayContact() {
		PopulateFields(contact.firstName, contact.lastName, contact.phone, contact.email);
	}
	
	@Override
	public boolean IsBackstackable() {
		return false;
	}
	
	@Override
	public boolean HandleBack() {
		return DetermineExit();
	}
	
	@Override
	public void TriggerUpdate() { }
	
	@Override
	public void RequestLeave(final Dashboard.Callback callback) {
		if (leavable) {
			callback.Leave();
			return;
		}
		
		// A contact not yet stored is compared against a blank contact with the same id and user.
		// Leaving is allowed silently when the serialized form matches exactly; otherwise the user
		// chooses to save, discard (leave) or cancel (stay).
		User.Contact compareTo = user.FindContact(contact.id);
		if (compareTo == null) {
			compareTo = new User.Contact();
			compareTo.id = contact.id;
			compareTo.user = user.account.profile.user;
		}
		
		String original = user.SerializeContact(compareTo);
		String current = user.SerializeContact(ParsePage());
		
		if (current.equals(original)) {
			callback.Leave();
			return;
		}
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						SaveChanges();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						callback.Leave();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Stay, do nothing
						break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		builder
			.setMessage("There are unsaved contact changes")
			.setPositiveButton("Save", dialogClickListener)
			.setNeutralButton("Discard", dialogClickListener)
			.setNegativeButton("Cancel", dialogClickListener)
			.show();
	}
}
