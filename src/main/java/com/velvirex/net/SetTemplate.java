/*
 * Edits an appointment template, either new or stored, and shows a live preview of its message
 * text. The template comes from saved state, from an id in the arguments, or is created with a new
 * uid. The form is filled through AppointmentDefaultsHelper plus the name and key fields.
 * ParsePage reads it back for saving, for saved state and for the unsaved-changes check in
 * RequestLeave. The preview rerenders on edits to the name and format fields and whenever
 * TriggerUpdate is called.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class SetTemplate extends Dashboard.LiveUpdatable {
	Global global;
	Dashboard dashboard;
	User.Template template;
	User user;
	View v;
	TextView previewView;
	MenuItem saveItem;
	/**
	 * Stays false while the form is being filled, so the text watchers firing during
	 * DisplayTemplate do not render the preview early; one explicit UpdatePreview follows once it
	 * is set.
	 */
	boolean initialized = false;
	
	/**
	 * Set after a successful save so RequestLeave lets navigation go ahead without comparing the
	 * form to the stored template.
	 */
	boolean leavable = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_set_template, container, false);
		
		dashboard = (Dashboard)getActivity();
		dashboard.selectedFragment = this;
		global = (Global)dashboard.getApplication();
		user = global.getCurrentUser();
		previewView = (TextView)v.findViewById(R.id.setAppointmentPreview);
		
		// Retrieve existing template (if passed)
		if (savedInstanceState != null)
			template = user.ParseTemplate(savedInstanceState.getString("state"));
		else {
			String templateId = getArguments().getString("template");
			if (templateId != null)
				template = user.FindTemplate(templateId);
			if (template == null) {
				template = new User.Template();
				template.id = User.uid();
				template.user = user.account.profile.user;
			}
		}
		
		View.OnClickListener saveClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveChanges();
			}
		};
		((Button)v.findViewById(R.id.setAppointmentSave)).setOnClickListener(saveClick);
		
		// If the menu already exists, MenuReady must run here to assign saveItem and set the
		// labels.
		if (dashboard.menu != null) // Refresh menu render if already rendered
			MenuReady(dashboard.menu);
		
		AppointmentDefaultsHelper.SetupCCMeOption(global, v);
		AppointmentDefaultsHelper.SetupReminderOptions(global, v);
		AppointmentDefaultsHelper.SetupRecurringOption(global, v, new ArrayList<String>());
		SetupPreviewUpdating();
		
		DisplayTemplate();
		
		initialized = true;
		UpdatePreview();
		
		// Log display
		Tracker easyTracker = EasyTracker.getInstance(global);
		easyTracker.set("&cd", "SetTemplate");
		easyTracker.send(MapBuilder.createAppView().build());
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		// Saves the current form contents, so unsaved edits survive recreation.
		b.putString("state", user.SerializeTemplate(ParsePage(false)));
	}
	
	void SetupPreviewUpdating() {
		TextWatcher updateWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				UpdatePreview();
			}
		};
		
		((EditText)v.findViewById(R.id.setAppointmentName)).addTextChangedListener(updateWatcher);
		((EditText)v.findViewById(R.id.setAppointmentFormat)).addTextChangedListener(updateWatcher);
	}
	
	/**
	 * Renders the format using a fixed sample contact, the current time in seconds and the typed
	 * appointment name. Each key in TemplateVariableKeys is replaced by the value at the same
	 * index from TemplateReplacementArray, so that array needs at least as many entries as there
	 * are keys.
	 */
	void UpdatePreview() {
		if (initialized) {
			/* Example data */
			User.Contact contact = new User.Contact();
			contact.firstName = "John";
			contact.lastName = "Smith";
			contact.email = "john.smith@example.com";
			contact.phone = "5551234567";
			int appointmentTime = (int)(System.currentTimeMillis() / 1000);
			String appointmentName = ((EditText)v.findViewById(R.id.setAppointmentName)).getText().toString();
			String format = AppointmentDefaultsHelper.ParseFormat(v);
			String[] keys = global.GetApi().TemplateVariableKeys;
			String[] values = global.GetApi().TemplateReplacementArray(user.account.profile, contact, appointmentTime, appointmentName);
			for (int i = 0; i < keys.length; i++)
				format = format.replace(keys[i], values[i]);
			
			previewView.setText(format);
		}
	}
	
	/**
	 * Needs saveItem to be set by MenuReady. The labels read Create until a template with this id
	 * exists in the account.
	 */
	public void SetupButtons() {
		if (user.FindTemplate(template.id) == null) {
			saveItem.setTitle("Create");
			((Button)v.findViewById(R.id.setAppointmentSave)).setText("Create");
		}
		else {
			saveItem.setTitle("Save");
			((Button)v.findViewById(R.id.setAppointmentSave)).setText("Save Changes");
		}
	}
	
	public void MenuReady(Menu menu) {
		dashboard.getSupportActionBar().setTitle("");
		menu.clear();
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, "Cancel"), MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveItem = menu.add(Menu.NONE, 2, Menu.NONE, "Create");
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		SetupButtons();
	}
	
	/**
	 * Id 1 is Cancel and id 2 is save, matching the items added in MenuReady.
	 */
	public void OptionItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case 1:
				dashboard.RestorePreviousFragment();
				break;
			case 2:
				SaveChanges();
				break;
		}
	}
	/**
	 * Copies id and modified from the loaded template, so saving updates the same record. The trim
	 * argument does not affect what is read.
	 */
	User.Template ParsePage(boolean trim) {
		final User.Template newTemplate = new User.Template();
		newTemplate.modified = template.modified;
		newTemplate.id = template.id;
		newTemplate.user = user.account.profile.user;
		newTemplate.format = AppointmentDefaultsHelper.ParseFormat(v);
		newTemplate.notifications = AppointmentDefaultsHelper.ParseNotifications(v);
		newTemplate.confirmation = AppointmentDefaultsHelper.ParseConfirmation(v);
		newTemplate.duration = AppointmentDefaultsHelper.ParseDuration(v);
		newTemplate.ccMe = AppointmentDefaultsHelper.ParseCCMe(v);
		newTemplate.recurring = AppointmentDefaultsHelper.ParseRecurring(v);
		newTemplate.reminder = AppointmentDefaultsHelper.ParseReminder(v);
		newTemplate.name = ((EditText)v.findViewById(R.id.setAppointmentName)).getText().toString();
		newTemplate.key = ((EditText)v.findViewById(R.id.setTemplateKey)).getText().toString();
		
		return newTemplate;
	}
	void SaveChanges() {
		final User.Template newTemplate = ParsePage(true);
		
		// A save is refused when a different template (different id) already uses the same key.
		// The template being edited may keep its own key.
		for (User.Template t : user.account.templates) {
			if (t.key.equals(newTemplate.key) && !t.id.equals(newTemplate.id)) {
				global.Alert("Another template already has this name.");
				return;
			}
		}
		
		if (newTemplate != null) {
			global.GetApi().SetTemplate(new ApiWrapper.ResponseListener() { public void Response(boolean success, String data) { } }, newTemplate);
			global.Alert("Template saved");
			leavable = true;
			dashboard.RestorePreviousFragment();
		}
	}
	
	private void DisplayTemplate() {
		AppointmentDefaultsHelper.DisplayTemplate(global, template, v);
		((EditText)v.findViewById(R.id.setAppointmentName)).setText(template.name);
		((EditText)v.findViewById(R.id.setTemplateKey)).setText(template.key);
	}
	
	@Override
	public void TriggerUpdate() {
		UpdatePreview();
	}
	
	@Override
	public boolean IsBackstackable() {
		return false;
	}
	
	@Override
	public void RequestLeave(final Dashboard.Callback callback) {
		if (leavable) {
			callback.Leave();
			return;
		}
		
		// A template not yet stored is compared against a blank one with the same id and user. Any
		// difference in the serialized form brings up the save, discard or cancel dialog.
		User.Template compareTo = user.FindTemplate(template.id);
		if (compareTo == null) {
			compareTo = new User.Template();
			compareTo.id = template.id;
			compareTo.user = user.account.profile.user;
		}
		
		String original = user.SerializeTemplate(compareTo);
		String current = user.SerializeTemplate(ParsePage(false));
		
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
			.setMessage("There are unsaved template changes")
			.setPositiveButton("Save", dialogClickListener)
			.setNeutralButton("Discard", dialogClickListener)
			.setNegativeButton("Cancel", dialogClickListener)
			.show();
	}
}
