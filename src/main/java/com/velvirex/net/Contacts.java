/*
 * Shows the current account's contacts in a list fragment hosted by Dashboard, sorted by one of
 * three keys that is read from and written back to the implicit settings. onCreateView registers
 * the fragment as Dashboard's selected fragment, builds the adapter over the account's contact
 * list and sorts it. Dashboard then routes menu building, menu clicks and live updates back here
 * through MenuReady, OptionItemSelected and TriggerUpdate. Each row is drawn from the live list
 * with its upcoming and past appointment counts, and tapping a row opens a dialog that hands the
 * contact id to other Dashboard screens.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Contacts extends Dashboard.LiveUpdatable {
	class MutableInt {
		int value = 0;
		public void increment () { ++value;      }
		public int  get ()       { return value; }
	  }
	
	Global global;
	User user;
	Dashboard dashboard;
	LayoutInflater inflater;
	ContactItemAdapter contactDataAdapter;
	ListView mainLayout;
	View v;
	
	/**
	 * Sort key, which is also the menu item id and the submenu index: 0 is first name, 1 is last
	 * name and 2 is the upcoming appointment count.
	 */
	int sorting = 0;
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dashboard = ((Dashboard) getActivity());
        // Registering here lets Dashboard forward menu creation, item clicks and sync updates to
        // this fragment, including when the activity is recreated and restores the fragment
        // itself.
        dashboard.selectedFragment = this;
        
        v = inflater.inflate(R.layout.fragment_contacts, container, false);

        this.inflater = inflater;
        global = (Global) dashboard.getApplication();
		user = global.getCurrentUser();
		sorting = global.GetImplicitSettings().GetSortContacts();
		
		// The adapter wraps the account's own contact list, which DisplayContacts sorts in place
		// before each refresh.
		contactDataAdapter = new ContactItemAdapter(global, android.R.layout.simple_list_item_1, user.account.contacts);
		mainLayout = (ListView) v.findViewById(R.id.contactsContainer);
		mainLayout.setAdapter(contactDataAdapter);
		
		// If the activity menu already exists, rebuild it now; otherwise
		// Dashboard.onCreateOptionsMenu calls MenuReady once the menu is created, because
		// selectedFragment is already set.
		if (dashboard.menu != null)
			MenuReady(dashboard.menu);
		
		DisplayContacts();
		
		if (savedInstanceState != null) {
			// Restores the first visible row and its pixel offset saved by onSaveInstanceState,
			// after the list has been filled.
			mainLayout.setSelectionFromTop(savedInstanceState.getInt("scrollIndex"), savedInstanceState.getInt("scrollTop"));
		}
		
		// Reports a screen view named Contacts each time the view is created.
		Tracker easyTracker = EasyTracker.getInstance(global);
		easyTracker.set("&cd", "Contacts");
		easyTracker.send(MapBuilder.createAppView().build());

        return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("scrollIndex", mainLayout.getFirstVisiblePosition());
		View firstRow = mainLayout.getChildAt(0);
		// With no rows on screen getChildAt(0) is null, so the offset falls back to 0.
		savedInstanceState.putInt("scrollTop", firstRow == null ? 0 : firstRow.getTop());
	}
	
    @Override
    public void MenuReady(Menu menu) {
    	dashboard.getSupportActionBar().setTitle("Contacts");
    	
    	// Clearing drops the items Dashboard inflated, so only this fragment's items remain.
    	menu.clear();
    	SubMenu sortMenu = menu.addSubMenu(0, 99, 0, "Sort");
    	// Sort item ids 0 to 2 equal the sorting values, which OptionItemSelected relies on.
    	sortMenu.add(30, 0, 0, "First name").setCheckable(true);
    	sortMenu.add(30, 1, 0, "Last name").setCheckable(true);
    	sortMenu.add(30, 2, 0, "Upcoming appointments").setCheckable(true);
    	sortMenu.getItem(sorting).setChecked(true);
    	// 2 is the platform's always-show-as-action flag.
    	MenuItemCompat.setShowAsAction(sortMenu.getItem(), 2);
    	// Exclusive checkable group, so checking one sort option unchecks the others.
    	sortMenu.setGroupCheckable(30, true, true);
    	
    	MenuItem itemCreate = menu.add(0, 5, 0, "Create");
    	itemCreate.setIcon(R.drawable.ic_menu_add);
    	MenuItemCompat.setShowAsAction(itemCreate, 2);
    }
    
    @Override
    public void OptionItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	
    	// Ids 0 to 2 are the sort choices; the choice is saved to settings and the list is
    	// re-sorted at once. Id 5 is Create, which opens the contact editor with no arguments.
    	if (id < 3) {
    		item.setChecked(true);
    		sorting = id;
    		global.GetImplicitSettings().SetSortContacts(sorting);
    		DisplayContacts();
    		return;
    	}
    	
    	switch (item.getItemId()) {
    	    case 5:
    	    	dashboard.DisplaySetContact(null);
    	        break;
    	}
    }
    
    private void DisplayContacts() {        
    	// The empty-list hint is visible only when the account has no contacts.
    	v.findViewById(R.id.contactsNoneHint).setVisibility((user.account.contacts.size() == 0) ? View.VISIBLE : View.GONE);
	    
	    // Sorting mutates user.account.contacts itself, so the new order is also seen by any other
	    // reader of that list; the comparator reads the current sorting on each call.
	    Collections.sort(user.account.contacts, new Comparator<User.Contact>() {
  		  @Override
	        public int compare(User.Contact lhs, User.Contact rhs) {
  			  int res = 0;
  			  switch (sorting) {
  			  case 0:
  				res = lhs.firstName.compareToIgnoreCase(rhs.firstName);
  				break;
  			  case 1:
  				res = lhs.lastName.compareToIgnoreCase(rhs.lastName);
  				break;
  			  case 2:
  				// Descending by count: with 1 upcoming for lhs and 3 for rhs the result is 3 - 1 =
  				// 2, so rhs sorts first. Any other sorting value returns 0 and the order is kept.
  				res = user.GetUpcomingAppointmentsCount(rhs) - user.GetUpcomingAppointmentsCount(lhs);
  				break;
  			  }
	            return res;
	        }
  	  	});
	    contactDataAdapter.notifyDataSetChanged();	      
    }
    
    LinearLayout GetNextContactLayout() {
    	return (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.single_contact, null);
    }
    
    void DisplayContactOptions(final String contactId, final View item) {
    	final CharSequence[] items = {"Edit contact", "Create appointment", "See appointments"};

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	// The dialog title is the full name of the contact looked up by its id.
    	builder.setTitle(user.FindContact(contactId).GetFullName());
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    // The chosen index picks the screen: 0 edits the contact, 1 creates an appointment and
    	    // 2 lists appointments; each receives the id under the key contact.
    	    public void onClick(DialogInterface dialog, int item) {
    	    	Bundle args = new Bundle();
    	    	args.putString("contact", contactId);
    	    	
    	    	switch (item) {
    	    	case 0:
    	    		((Dashboard) getActivity()).DisplaySetContact(args);
    	    		break;
		    	case 1:
		    		((Dashboard) getActivity()).DisplaySetAppointment(args);
		    		break;
		    	case 2:
		    		((Dashboard) getActivity()).DisplayAppointments(args);
		    		break;
    	    	}
    	    }
    	});
    	
    	AlertDialog alert = builder.create();
    	
    	alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the row highlight that rowClicked set, whichever way the dialog closes.
				item.setSelected(false);
			}    		
    	});
    	alert.show();
	}
    
	View.OnClickListener rowClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the contact id that getView stored on the row.
			v.setSelected(true);
			DisplayContactOptions((String)v.getTag(), v);
		}
	};
	
	public class ContactItemAdapter extends ArrayAdapter<User.Contact> {
		public ContactItemAdapter(Context context, int textViewResourceId, List<User.Contact> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public int getCount() {
			return user.account.contacts.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// This reads the account's current contacts list, the same list getCount counts; a
			// full sync replaces the list the adapter was built on.
			User.Contact item = user.account.contacts.get(position);

			if (v == null) {
				// The click listener is attached only when a row is inflated; recycled rows keep
				// it.
				v = inflater.inflate(R.layout.single_contact, null);
				v.setOnClickListener(rowClicked);
			}
			
			if (item != null) {
				((TextView) v.findViewById(R.id.single_contact_title)).setText(item.GetFullName());
				
				String info = item.email;
	    		if (!item.phone.equals("")) {
	    			if (!info.equals(""))
	    				info += ", ";
	    			info += item.phone;
	    		}
	    		((TextView) v.findViewById(R.id.single_contact_desc)).setText(info);

				v.setTag(item.id);
				// A recycled row may still carry a highlight from an earlier click.
				v.setSelected(false);
				
				// Display appointment count.
				int upcoming = 0;
				int pending = 0;
				// Current time in epoch seconds; an appointment at exactly now counts as past.
				int now = (int) (System.currentTimeMillis() / 1000);
				for (User.Appointment appointment: user.account.appointments) {
					if (appointment.contacts.contains(item.id)) {
						if (appointment.time > now) {
							upcoming ++;
						}
						else {
							pending ++;
						}
					}
				}
				// Both badges set their visibility in both branches because a recycled row may
				// show an earlier contact's badge.
				if (upcoming == 0) {
					v.findViewById(R.id.single_contact_status).setVisibility(View.GONE);
				}
				else
				{
					TextView statusBox = ((TextView) v.findViewById(R.id.single_contact_status));
					statusBox.setVisibility(View.VISIBLE);
					statusBox.setBackgroundDrawable(global.getResources().getDrawable(R.drawable.single_appointment_reminded));
					statusBox.setText(Integer.toString(upcoming) + " Upcoming");
				}
				
				if (pending == 0) {
					v.findViewById(R.id.single_contact_top_right).setVisibility(View.GONE);
				}
				else
				{
					TextView statusBox = ((TextView) v.findViewById(R.id.single_contact_top_right));
					statusBox.setVisibility(View.VISIBLE);
					statusBox.setBackgroundDrawable(global.getResources().getDrawable(R.drawable.single_appointment_pending));
					statusBox.setText(Integer.toString(pending) + " Past");
				}
			}
			return v;
		}
	}

	@Override
	public void TriggerUpdate() {
		// Called by Dashboard's update listener only while this fragment is visible; re-sorts and
		// redraws the rows.
		DisplayContacts();
	}
}
