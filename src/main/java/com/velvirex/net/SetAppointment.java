/*
 * Fragment screen that creates or edits an appointment. It fills a form from saved state, from
 * arguments, from a template or from defaults, and keeps a live preview of the message format,
 * with template variables filled in from the first selected contact. ParsePage is the single path
 * that reads the form back into a fresh Appointment: saving, state saving, leaving to edit a
 * contact and the unsaved-change check all go through it. Its callback may run at once or later
 * from a dialog. Each selected contact is a Button in contactsHolder tagged with its contact id,
 * and the chosen date is the date button's tag in seconds. initialized suppresses preview work
 * until onCreateView has filled the form.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvirex.net.ApiWrapper.ResponseListener;
import com.velvirex.net.Dashboard.Callback;
import com.velvirex.net.DateDialog.NoticeDialogListener;
import com.velvirex.net.User.Appointment;
import com.velvirex.net.User.Contact;
import com.velvirex.net.User.Template;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SetAppointment extends Dashboard.LiveUpdatable {
	// Helpers
	Global global;
	User.Profile profile;
	User user;
	ContactArrayAdapter adapter;
	LayoutInflater inflater;
	Dashboard.LiveUpdatable me;
	Dashboard dashboard;
	Menu menu;

	// Widgets
	View v;
	/**
	 * Holds one Button per selected contact, each tagged with the contact id; child order decides
	 * which contact the preview uses and the order of ids saved.
	 */
	ViewGroup contactsHolder;
	Button saveButton;
	TextView previewView;
	EditText formatEditText;

	// Other variables
	User.Appointment appointment;
	
	/**
	 * Recurring spinner labels, filled by AppointmentDefaultsHelper; DisplayTime overwrites
	 * indices 1 and 3 to 6, so the list needs at least seven entries before a date is shown.
	 */
	List<String> recurringList=new ArrayList<String>();
	/**
	 * UpdatePreview returns early while this is false, because the setup steps fire text watchers
	 * and AddContact before the form is complete.
	 */
	boolean initialized=false;
	boolean showTemplateHelp=true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setup
		dashboard = (Dashboard) getActivity();
		dashboard.selectedFragment = this;
		v = inflater.inflate(R.layout.fragment_set_appointment, container, false);
		me=this;
		this.inflater = inflater;

		global = (Global)dashboard.getApplication();
		user = global.getCurrentUser();
		profile = user.account.profile;

		saveButton = (Button) v.findViewById(R.id.setAppointmentSave);
		previewView = (TextView) v.findViewById(R.id.setAppointmentPreview);
		formatEditText = (EditText) v.findViewById(R.id.setAppointmentFormat);
		contactsHolder = (ViewGroup) v.findViewById(R.id.setAppointmentSelectedContacts);
		showTemplateHelp=global.GetImplicitSettings().GetShowTemplateHelp();

		// Setup widgets
		SetupDateDialog();
		// Must run before any DisplayDetails or AddContact call, because AddContact writes to the
		// adapter created here.
		SetupContacts();
		SetupNameAutocomplete();
		SetupPreviewUpdating();
		AppointmentDefaultsHelper.SetupCCMeOption(global,v);
		AppointmentDefaultsHelper.SetupReminderOptions(global,v);
		// recurringList is populated here, before DisplayTime writes into its fixed indices.
		AppointmentDefaultsHelper.SetupRecurringOption(global, v,recurringList);

		// Listeners
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				SaveChanges();
			}
		});
		
		// Retrieves the the appointment, contact, etc.
		// from the saved state or the sent-in arguments
		if (savedInstanceState!=null) {
			appointment=user.ParseAppointment(savedInstanceState.getString("state"));
			DisplayDetails(appointment);
			String partialContact=savedInstanceState.getString("partialContact");
			if (partialContact!=null) { contacts.setText(partialContact); }
		} else if (getArguments()!=null) {
			String partialContact=getArguments().getString("partialContact");
			if (partialContact!=null) { contacts.setText(partialContact);}
			
			// Saved state?
			String state=getArguments().getString("state");
			if (state != null) {
				appointment=user.ParseAppointment(state);
				DisplayDetails(appointment);
			
			// Using a template?
			} else if (getArguments().containsKey("template")) {
				// A fresh id means FindAppointment finds nothing for it, so MenuReady labels the
				// action "Create" and RequestLeave compares against the default template.
				appointment=new User.Appointment();
				appointment.id = User.uid();
				ApplyTemplate(user.FindTemplate(getArguments().getString("template")));
			
			// Setting a contact?
			} else if (getArguments().containsKey("contact")) {
				appointment=new User.Appointment();
				appointment.id = User.uid();
				DisplayDetails(appointment);
				ApplyTemplate(user.FindDefaultTemplate());
				AddContact(getArguments().getString("contact"));
			
			// Modifying appointment?
			} else if (getArguments().containsKey("appointment")) {
				// Keeps the stored appointment's id, so MenuReady shows "Save" and ParsePage
				// carries the same id and modified value forward.
				appointment=user.FindAppointment(getArguments().getString("appointment"));
				DisplayDetails(appointment);

			// Creating from the calendar?
			} else if (getArguments().containsKey("date")) {
				appointment = new User.Appointment();
				appointment.id = User.uid();
				// The date argument is in seconds, the same unit DisplayTime and the date dialog
				// use.
				appointment.time = getArguments().getInt("date");
				DisplayDetails(appointment);
				ApplyTemplate(user.FindDefaultTemplate());
				
			// Clean default?
			} else {
				appointment=new User.Appointment();
				appointment.id = User.uid();
				DisplayDetails(appointment);
				ApplyTemplate(user.FindDefaultTemplate());
			}
		// CLean default?
		} else {
			appointment=new User.Appointment();
			appointment.id = User.uid();
			DisplayDetails(appointment);
			ApplyTemplate(user.FindDefaultTemplate());
		}
		
		// Manual call to menu populate
		if (dashboard.menu != null){ MenuReady(dashboard.menu); }
		
		// Set last so that a single UpdatePreview renders the finished form; every earlier call
		// was a no-op.
		initialized=true;
		UpdatePreview();

		// EasyTracker
		Tracker t = EasyTracker.getInstance(global);
		t.set("&cd", "SetAppointment");
		t.send(MapBuilder.createAppView().build());

		return v;
	}
	
	/**
	 * ParsePage with checkErrors false never shows the past-reminder dialog, so the callback runs
	 * before this method returns and the bundle is filled in time; onCreateView reads "state"
	 * back.
	 */
	public void onSaveInstanceState(final Bundle bundle) {
		bundle.putString("partialContact", contacts.getText().toString());
		ParsePage(false, new ParsePageCallback() {
			public void callback(Appointment a) {
				bundle.putString("state",user.SerializeAppointment(a));
			}
		});
	}
	
	void SetupPreviewUpdating() {
		// One watcher is shared by the name and format fields, so editing either one refreshes the
		// preview.
		TextWatcher updateWatcher=new TextWatcher() {
			public void afterTextChanged(Editable text) { UpdatePreview(); }
			public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
			public void onTextChanged(CharSequence text, int start, int before, int count) { }
		};
		((EditText)v.findViewById(R.id.setAppointmentName)).addTextChangedListener(updateWatcher);
		((EditText)v.findViewById(R.id.setAppointmentFormat)).addTextChangedListener(updateWatcher);
	}
	
	/**
	 * Builds the preview by replacing each template variable key with the value at the same index
	 * of the replacement array. Both arrays must therefore be parallel and equally long. Nulls
	 * become "" so that String.replace does not throw. With no selected contact, an empty Contact
	 * supplies the values.
	 */
	void UpdatePreview() {
		if (!initialized) { return; }
		
		Contact first=null;
		ViewGroup contactsHolder=(ViewGroup)v.findViewById(R.id.setAppointmentSelectedContacts);
		if (contactsHolder.getChildCount()>0) {
			String id=contactsHolder.getChildAt(0).getTag().toString();
			first = global.getCurrentUser().FindContact(id);
		}
		if (first == null) { first=new User.Contact(); }

		View dateField=v.findViewById(R.id.setAppointmentSetDate);
		int time=0;
		Object possibleTime=dateField.getTag();
		// The date button's tag is "" until a date is chosen, so the instanceof check guards the
		// cast and leaves time at 0.
		if (possibleTime instanceof Integer) { time=(Integer)possibleTime; }
		
		String name=((EditText)v.findViewById(R.id.setAppointmentName)).getText().toString();

		String format=AppointmentDefaultsHelper.ParseFormat(v);
		
		String[] vars=global.GetApi().TemplateVariableKeys;
		String[] replaces=global.GetApi().TemplateReplacementArray(profile, first, time, name);
		for (int i=0;i<vars.length;i++) {
			String key=vars[i];
			String value=replaces[i];
			if (key==null) {key="";}
			if (value==null) {value="";}
			format=format.replace(key, value);
		}

		previewView.setText(format);
		
	}
	
	/**
	 * Suggests names from existing appointments, keeping only the first occurrence of each name,
	 * in account order.
	 */
	void SetupNameAutocomplete() {
		List<String> names=new ArrayList<String>();
		for(User.Appointment app:user.account.appointments) {
			if (!names.contains(app.name)) {
				names.add(app.name);
			}
		}
		
		AutoCompleteTextView nameTextView=(AutoCompleteTextView)v.findViewById(R.id.setAppointmentName);

		// Create an ArrayAdapter using pre-set values and a default dropdown layout
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(dashboard, android.R.layout.simple_dropdown_item_1line, names.toArray(new String[names.size()]));
		nameTextView.setAdapter(adapter);
		nameTextView.setThreshold(0);
	}

	/**
	 * Rebuilds the menu from scratch with item ids 1 to 3, which OptionItemSelected dispatches on.
	 * The save label depends on whether the appointment id is already stored.
	 */
	@Override
	public void MenuReady(Menu menu) {
		dashboard.getSupportActionBar().setTitle("");
		
		menu.clear();
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Apply Template"), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Cancel"), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem saveItem=menu.add(0, 3, 0, "Create");
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (user.FindAppointment(appointment.id)!=null) {
			saveItem.setTitle("Save");
			saveButton.setText("Save Changes");
		} else {
			saveItem.setTitle("Create");
			saveButton.setText("Create");
		}
	}
	
	@Override
	public void OptionItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				DisplayTemplateDialog();
				break;
			case 2:
				dashboard.RestorePreviousFragment();
				break;
			case 3:
				SaveChanges();
				break;
			default:
		}
	}
	
	/**
	 * The starting date for the dialog is the button tag when it is not "", otherwise the
	 * appointment's time when non-zero, otherwise null. Inside onClick, v is the clicked button
	 * itself, and findViewById on a view matches that view.
	 */
	void SetupDateDialog() {
		Button dateView=(Button)v.findViewById(R.id.setAppointmentSetDate);
		dateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Date t=null;
				if (
					!v.findViewById(R.id.setAppointmentSetDate).getTag().equals("")
				) {
					t=User.DateHelper.ParseDate((Integer)v.findViewById(R.id.setAppointmentSetDate).getTag());
				} else if (appointment.time!=0) {
		    		t=User.DateHelper.ParseDate(appointment.time);
				}
				
				DialogFragment df=new DateDialog(new NoticeDialogListener() {
					public void onDialogPositiveClick(Date date) {
						// The dialog's Date is in milliseconds and is converted to whole seconds,
						// e.g. 5,999 ms becomes 5.
						DisplayTime((int)(date.getTime()/1000));
					}
		    		public void onDialogNegativeClick() { } },t
		    	);
		    	df.show(dashboard.getSupportFragmentManager(), "DateDialog");
		    }
		});
	}
	
	/**
	 * Ids that FindContact cannot resolve are skipped without notice. For a known contact, the id
	 * goes on the button tag and into adapter.ignoredList, and the remove action takes both away
	 * again, keeping them in step.
	 */
	void AddContact(String contactId) {
		Contact contact=global.getCurrentUser().FindContact(contactId);
		
		if (contact!=null) {
			Button bt=(Button)inflater.inflate(R.layout.single_selected_contact, null);
			bt.setTag(contactId);
			bt.setText(contact.GetFullName());
			bt.setOnClickListener(singleContactClick);
			contactsHolder.addView(bt);
			adapter.ignoredList.add(contactId);
			UpdatePreview();
		} 
	}
	
	/**
	 * Item indices 0 to 2 match the three labels. "Edit contact" serializes the current form so
	 * the contact screen receives it, and sets leavable so RequestLeave does not prompt on the way
	 * out.
	 */
	OnClickListener singleContactClick=new OnClickListener() {
		public void onClick(final View bt) {
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(((Button)bt).getText());
			builder.setItems(new CharSequence[]{"Remove from appointment","Edit contact","Cancel"}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item) {
						case 0: // Remove contact
							adapter.ignoredList.remove((String)bt.getTag());
							contactsHolder.removeView(bt);
							UpdatePreview();
							break;
						case 1: // Edit contact
							ParsePage(false, new ParsePageCallback() {
								public void callback(Appointment appointment) {
									Bundle b=new Bundle();
									b.putString("appointmentState", user.SerializeAppointment(appointment));
									b.putString("contact", (String)bt.getTag());
									leavable=true;
									dashboard.DisplaySetContact(b);
								}
							});
							break;
						case 2: // Cancel
							dialog.dismiss();
							break;
					}
				}
			});
			builder.show();
		}
	};
	
	/**
	 * Shown when the contacts field loses focus with text still in it. "Yes" simulates the plus
	 * button, which carries the form and the typed text to contact creation; "Cancel" returns
	 * focus to the field.
	 */
	void HandleContactNotFound() {
		DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog,int which) {
	    		switch (which){
	        		case DialogInterface.BUTTON_POSITIVE:
	        			v.findViewById(R.id.setAppointmentPlusContact).performClick();
	        			break;
	
	        		case DialogInterface.BUTTON_NEGATIVE:
	        			contacts.requestFocus();
	        			break;
	        	}
	        }
		};

		AlertDialog.Builder builder=new AlertDialog.Builder(dashboard);
		builder.setMessage("No contact exists for "+contacts.getText().toString()+".\n\nWould you like to create this contact?").setPositiveButton("Yes",dialogClickListener).setNegativeButton("Cancel",dialogClickListener).show();
	}
	
	/**
	 * Free-text contact field; text left here is treated as an unresolved contact name.
	 */
	ContactAutoCompleteTextView contacts;
	void SetupContacts() {
		contacts=(ContactAutoCompleteTextView)v.findViewById(R.id.setAppointmentContacts);

		ImageButton addContact=(ImageButton)v.findViewById(R.id.setAppointmentPlusContact);
		addContact.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ParsePage(false, new ParsePageCallback() {
					public void callback(Appointment appointment) {
						Bundle b=new Bundle();
						b.putString("appointmentState", user.SerializeAppointment(appointment));
						b.putString("partialContact", contacts.getText().toString());
						leavable=true;
						dashboard.DisplaySetContact(b);
					}
				});
			}
		});
		
		// The cast requires the account's contacts list to be an ArrayList at runtime, otherwise
		// it throws ClassCastException.
		adapter = new ContactArrayAdapter(dashboard, android.R.layout.simple_dropdown_item_1line, (ArrayList<Contact>) global.getCurrentUser().account.contacts, contacts);
		contacts.setAdapter(adapter);
		contacts.setThreshold(0);
		contacts.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean gainFocus) { if (gainFocus) {
	    		contacts.DisplayDropDown();
	    		
	    	} else if (contacts.getText().toString().length()>0) {
	    		HandleContactNotFound();
	    	}}
		});
		contacts.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { contacts.DisplayDropDown();
	    	}
		});
		contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView,View view,int position,long id) {
	        	final Contact contact=(Contact)view.getTag();
		    	String contactId=contact.id;
	    		// "NEWContact" marks the adapter's create-new entry. The focus listener is removed
	    		// before leaving so that losing focus does not also raise HandleContactNotFound.
	    		if (contactId.equals("NEWContact")) {
	    			ParsePage(false, new ParsePageCallback() {
						public void callback(Appointment appointment) {
		    				Bundle b=new Bundle();
		    				b.putString("appointmentState", user.SerializeAppointment(appointment));
		    				b.putString("partialContact", contact.GetFullName());
							leavable=true;
		    				contacts.setOnFocusChangeListener(null);
		    				dashboard.DisplaySetContact(b);
						}
	    			});
	    		} else { 
	    			AddContact(contactId);
		    		// Clearing the text after a successful pick keeps the focus-loss check from
		    		// treating the name as unresolved.
		    		contacts.setText("");
	    		}
			}
	    });
		contacts.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		contacts.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView textView, int actionId,KeyEvent event) { v.findViewById(R.id.setAppointmentPlusContact).performClick(); return false; }
	    });
	}
	
	// Full names of all of the account's contacts
	String[] generateContactList() {
		User.Account account=global.getCurrentUser().account;
		String[] items=new String[account.contacts.size()];
		for (int a=0;a<account.contacts.size();a++) {
			items[a]=account.contacts.get(a).GetFullName();
		}
		return items;
	}
	
	/**
	 * time is in seconds, and 0 means unset and resets the recurring labels. Otherwise the Integer
	 * tag is what ParsePage and UpdatePreview read. Date.getDay gives 0 to 6 for the weekday and
	 * getDate gives the day of the month. The spinner adapter must be a BaseAdapter backed by
	 * recurringList for the new labels to show.
	 */
	void DisplayTime(int time) {
		if (time != 0) {
	    	Date d=User.DateHelper.ParseDate(time);
			Button dateButton=(Button)v.findViewById(R.id.setAppointmentSetDate);
			dateButton.setTag(time);
			dateButton.setText(User.DateHelper.FormatDateCasual(d));
			recurringList.set(1,"Daily (every day at "+User.DateHelper.GetTimeOfDay(d)+")");
			recurringList.set(3,"Weekly (every "+User.DateHelper.GetDayLong(d.getDay())+")");
			recurringList.set(4,"Biweekly (every other "+User.DateHelper.GetDayLong(d.getDay())+")");
			recurringList.set(5,"Monthly (on day "+d.getDate()+")");
			recurringList.set(6,"Bimonthly (every other day "+d.getDate()+")");
	    } else {
			AppointmentDefaultsHelper.ResetRecurringList(recurringList);
	    }
		((BaseAdapter)((Spinner)v.findViewById(R.id.setAppointmentRecurring)).getAdapter()).notifyDataSetChanged();

		UpdatePreview();
	}
	
	/**
	 * Clears the contact buttons first so that reloading does not duplicate them. The reminder is
	 * shown as an offset in seconds before the start, e.g. time 10,000 with reminder.when 9,400
	 * passes 600.
	 */
	void DisplayDetails(Appointment appointment) {
		contactsHolder.removeAllViews();
		for(String contactId:appointment.contacts) {
			AddContact(contactId);
		}
		AppointmentDefaultsHelper.DisplayRecurring(appointment.recurring, v);
		AppointmentDefaultsHelper.DisplayDuration(appointment.duration,v);
		AppointmentDefaultsHelper.DisplayNotifications(appointment.notifications,v);
		AppointmentDefaultsHelper.DisplayConfirmation(appointment.confirmation,v);
		AppointmentDefaultsHelper.DisplayCC(appointment.ccMe, v);
		AppointmentDefaultsHelper.DisplayFormat(appointment.format,v, global);
		DisplayTime(appointment.time);
		if (appointment.time!=0) {
			AppointmentDefaultsHelper.DisplayReminder(appointment.time-appointment.reminder.when,v);
		}
		((EditText)v.findViewById(R.id.setAppointmentName)).setText(appointment.name);
	}
	
	/**
	 * Tapping row n applies templates.get(n); this is valid because the labels are built from the
	 * same list in the same order.
	 */
	void DisplayTemplateDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(dashboard);
		builder.setTitle("Choose Template");
		ListView modeList=new ListView(dashboard);
		
		List<String> stringList=new ArrayList<String>();
		for( User.Template t: user.account.templates ) {
			stringList.add(t.key);
		}
		ArrayAdapter<String> modeAdapter=new ArrayAdapter<String>(dashboard, 
				android.R.layout.simple_list_item_1, android.R.id.text1, stringList);
		modeList.setAdapter(modeAdapter);

		builder.setView(modeList);
		final Dialog dialog=builder.create();

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    dialog.dismiss();
		    ApplyTemplate(user.account.templates.get(position));
		    global.Alert("Template settings applied to form");
		  }
		});
		dialog.show();
	}
	
	/**
	 * A null template leaves the form unchanged, and an empty template name keeps whatever name is
	 * already typed.
	 */
	void ApplyTemplate(Template template) {
		if (template!=null) {
			AppointmentDefaultsHelper.DisplayTemplate(global,template,v);
			
			if (!template.name.equals("")) {
				((EditText)v.findViewById(R.id.setAppointmentName)).setText(template.name);
			}
		}
	}
	
	/**
	 * Receives the parsed appointment at most once per ParsePage call, possibly later from a
	 * dialog, and never when a validation check fails.
	 */
	interface ParsePageCallback {
		void callback(Appointment newAppointment);
	}
	/**
	 * Builds a new Appointment from the widgets each time, copying only user, modified and id from
	 * the loaded one. When checkErrors is true, the first failed check shows an alert and returns
	 * without calling f.
	 */
	void ParsePage(boolean checkErrors, final ParsePageCallback f) {
		// Shared
		final Appointment newAppointment=new Appointment();
		newAppointment.user=global.getCurrentUser().account.profile.user;
		newAppointment.modified=appointment.modified;
		newAppointment.id=appointment.id;

		// Register contacts;
		if (checkErrors && contactsHolder.getChildCount()==0) {
			global.Alert("You have not selected any contacts for this appointment!");
			return;
		}
		newAppointment.contacts.clear();
		for(int i=0;i<contactsHolder.getChildCount();i++) {
			newAppointment.contacts.add( contactsHolder.getChildAt(i).getTag().toString() );
		}
		
		// Register name
		newAppointment.name=((EditText)v.findViewById(R.id.setAppointmentName)).getText().toString();
		if (checkErrors && newAppointment.name.equals("")) {
			global.Alert("You have not given this appointment a name!");
			return;
		}

		// Register date
		if (!v.findViewById(R.id.setAppointmentSetDate).getTag().equals("")) {
			newAppointment.time=(Integer)v.findViewById(R.id.setAppointmentSetDate).getTag();
		}
		if (checkErrors && newAppointment.time==0) {
			global.Alert("You have not given this appointment a date!");
			return;
		}
		
		// Recurring
		newAppointment.recurring = AppointmentDefaultsHelper.ParseRecurring(v);
		
		// Duration
		newAppointment.duration = AppointmentDefaultsHelper.ParseDuration(v);
		
		// Notifications
		newAppointment.notifications = AppointmentDefaultsHelper.ParseNotifications(v);
			
		// Confirmation
		newAppointment.confirmation = AppointmentDefaultsHelper.ParseConfirmation(v);
			
		// Reminder
		int reminderTime = AppointmentDefaultsHelper.ParseReminder(v);
		if (checkErrors && reminderTime==0) {
			global.Alert("The reminder time is invalid!");
			return;
		}
		if (newAppointment.time!=0) {
			// The reminder is parsed in minutes and stored as an absolute time in seconds, e.g.
			// time 7,200 with 15 minutes gives when 6,300, status "pending".
			newAppointment.reminder=new Appointment.Reminder(newAppointment.time-reminderTime*60, "pending");
		}
		
		// Format
		newAppointment.format=AppointmentDefaultsHelper.ParseFormat(v);
		if (checkErrors && newAppointment.format.equals("") && !newAppointment.notifications.equals("")) {
			global.Alert("You have set notifications to be sent out but no message format is set!");
			return;
		}

		// CC Me
		newAppointment.ccMe = AppointmentDefaultsHelper.ParseCCMe(v);
		
		// A reminder time in the past counts as already completed
		if (newAppointment.time!=0 && newAppointment.reminder.when <= (int)(System.currentTimeMillis()/1000)) {
			newAppointment.reminder.status = "completed";
		}

		// Ask whether a past reminder should still be sent
		if (checkErrors && newAppointment.reminder.status.equals("completed")) {
    		DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {
    	    	@Override
    	    	public void onClick(DialogInterface dialog,int which) {
    	    		switch (which){
	    				case DialogInterface.BUTTON_POSITIVE:
		    				newAppointment.reminder.status = "pending";
		    				f.callback(newAppointment);
		    				break;

	    				case DialogInterface.BUTTON_NEGATIVE:
	    					f.callback(newAppointment);
	    					break;
	    			}
	    		} };

	        new AlertDialog.Builder(dashboard).setMessage("You scheduled the appointment reminder to be sent in the past. Would you like the reminder sent now?").setPositiveButton("Send reminder now",dialogClickListener).setNegativeButton("Do not sent reminder",dialogClickListener).show();
	    
		} else {
			f.callback(newAppointment);
		}
	}
	
	/**
	 * Set before any deliberate navigation away, so RequestLeave lets the fragment go without
	 * comparing form contents.
	 */
	boolean leavable=false;
	/**
	 * Validates through ParsePage, sends the appointment, then returns to the previous fragment at
	 * once, without waiting for or reading the API response.
	 */
	void SaveChanges() {
		ParsePage(true, new ParsePageCallback() {
			public void callback(Appointment newAppointment) {
				if (newAppointment!=null) {
					global.GetApi().SetAppointment(new ResponseListener() {
						public void Response(boolean successful, String data) { }
					}, newAppointment);
					
					leavable=true;
					dashboard.RestorePreviousFragment();
		    		global.Alert("Appointment saved");
				}
			}
		});
	}
	
	@Override
	public void TriggerUpdate() { UpdatePreview(); }
	
	/**
	 * Serializes the stored appointment, or for a new one a default-template appointment with the
	 * same user and id, and compares it with the serialized form. An untouched new form therefore
	 * counts as unchanged. "Save" runs SaveChanges, which navigates on success; "Cancel" stays on
	 * the screen.
	 */
	@Override
	public void RequestLeave(final Callback callback) {
		if (leavable) {
			callback.Leave();
			return;
		}
		
		Appointment comparison=user.FindAppointment(appointment.id);
		if (comparison==null) {
			comparison=user.AppointmentFromDefaultTemplate();
			comparison.user=user.account.profile.user;
			comparison.id=appointment.id;
		}
		
		final String current=user.SerializeAppointment(comparison);

		ParsePage(false, new ParsePageCallback() {
			public void callback(Appointment newAppointment) {
				String working=user.SerializeAppointment(newAppointment);
				if (working.equals(current)) {
					callback.Leave();
					
				} else {
					DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog,int which) {
				    		switch (which){
				        		case Dialog.BUTTON_POSITIVE:
				        			SaveChanges();
				        			break;
				        		case Dialog.BUTTON_NEUTRAL:
				    				callback.Leave();
				        			break;
				        	} } };
				        
				    AlertDialog.Builder builder=new AlertDialog.Builder(dashboard);
				    builder.setMessage("There are unsaved appointment changes")
				    	.setPositiveButton("Save",dialogClickListener)
				    	.setNeutralButton("Discard",dialogClickListener)
				    	.setNegativeButton("Cancel",dialogClickListener)
				    	.show();
				}
			}
		});
	}
	
	@Override
	public boolean IsBackstackable() {
		return false;
	}

}
