/*
 * Shows the current user's appointments inside the Dashboard. The list can be narrowed to one
 * contact id and to one time mode: all, upcoming or past. The chosen mode is kept in the implicit
 * settings. onCreateView wires an adapter to a local list and restores the filter and scroll
 * position. DisplayAppointments then refills that list from user.account.appointments, sorts it
 * and notifies the adapter; menu choices, deletions and TriggerUpdate call it again. Tapping a row
 * opens an options dialog keyed by the row's tagged appointment id, which leads to editing, a
 * delete confirmation or contact editing. The adapter reads this fragment's appointments, inflater
 * and user fields, so onCreateView must run before any row is drawn.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Appointments extends Dashboard.LiveUpdatable {
	Dashboard dashboard;
	ArrayList<User.Appointment> appointments;
	Global global;
	View v;
	ListView mainLayout;
	LayoutInflater inflater;
    Menu menu;
	User user;
	
	/**
	 * Contact id that restricts the list; null shows every appointment. It survives recreation
	 * under the "contact" bundle key.
	 */
	String contactFilter = null;
	AppointmentItemAdapter appointmentDataAdapter;
	/**
	 * Time mode: 0 is all, 1 is upcoming, 2 is past. The same number is the sort menu item's id
	 * and its index in the submenu, so it must stay within 0 to 2.
	 */
	int sorting = 0;
	/**
	 * Kept so that opening a new options dialog can first dismiss one that is still showing.
	 */
	AlertDialog appointmentOptionsDialog;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_appointments, container, false);
		dashboard = ((Dashboard)getActivity());
		dashboard.selectedFragment = this;
		global = (Global) dashboard.getApplication();
		user = global.getCurrentUser();
		// Read before MenuReady and DisplayAppointments, because both depend on it.
		sorting = global.GetImplicitSettings().GetSortAppointments();
		
		appointments = new ArrayList<User.Appointment>();
		// The adapter wraps the very list that DisplayAppointments clears and refills, so
		// notifyDataSetChanged is enough to refresh the rows.
		appointmentDataAdapter = new AppointmentItemAdapter(global, android.R.layout.simple_list_item_1, appointments);

		// A saved state takes priority over fragment arguments, so the filter the user last saw is
		// restored after recreation.
		if(savedInstanceState != null)
        	contactFilter = savedInstanceState.getString("contact");
        else
        {
    		if(getArguments() != null)
    			contactFilter = getArguments().getString("contact");

    		((Dashboard)getActivity()).selectedFragment = this;
        }
        
		this.inflater = inflater;
		mainLayout = ((ListView)v.findViewById(R.id.appointmentsContainer));
		mainLayout.setAdapter(appointmentDataAdapter);
		
		// The menu is rebuilt here only if the dashboard already holds one.
		if(dashboard.menu != null)
			MenuReady(dashboard.menu);
		
		DisplayAppointments();
        
        // Scroll is restored after DisplayAppointments has filled the list, so the saved index
        // points at existing rows.
        if(savedInstanceState != null)
        	mainLayout.setSelectionFromTop(savedInstanceState.getInt("scrollIndex"), savedInstanceState.getInt("scrollTop"));
        
        // Google Analytics
		Tracker easyTracker = EasyTracker.getInstance(global);
		easyTracker.set("&cd", "Appointments");
        easyTracker.send(MapBuilder.createAppView().build());
        
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putString("contact", contactFilter);		
		bundle.putInt("scrollIndex", mainLayout.getFirstVisiblePosition());
		// offset of the first visible row, restored with setSelectionFromTop
		View firstRow = mainLayout.getChildAt(0);
		// getChildAt(0) is null when no rows are laid out, and the offset then falls back to 0.
		bundle.putInt("scrollTop", firstRow == null ? 0 : firstRow.getTop());
	}
	
	// menu stuff
	
	public void MenuReady(Menu menu)
	{
		dashboard.getSupportActionBar().setTitle("Appointments");
		this.menu = menu;

		// Clears whatever items another fragment left in the shared menu before adding this
		// fragment's own.
		menu.clear();
		SubMenu sortMenu = menu.addSubMenu(0, 99, 0, "Sort"); 
			sortMenu.add(30, 0, 0, "All").setCheckable(true);
			sortMenu.add(30, 1, 0, "Upcoming").setCheckable(true);
			sortMenu.add(30, 2, 0, "Past").setCheckable(true);
			// The three items were added in order 0, 1 and 2, so getItem(sorting) finds the
			// current mode. For example, sorting 1 checks "Upcoming" and the top-bar Sort button
			// reads "Upcoming".
			menu.getItem(0).setTitle(sortMenu.getItem(sorting).setChecked(true).getTitle());
			// setting the sort button as a top-bar icon:
			MenuItemCompat.setShowAsAction(sortMenu.getItem(), 2);
			// An exclusive checkable group, so checking one mode unchecks the others.
			sortMenu.setGroupCheckable(30, true, true);
		MenuItem itemCreate = menu.add(0, 5, 0, "Create");
			itemCreate.setIcon(R.drawable.ic_menu_add);
			MenuItemCompat.setShowAsAction(itemCreate, 2);
	}
	
	public void OptionItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// The submenu item (id 99) and Create (id 5) fall to the else branch; only id 5 is handled
		// there, so id 99 does nothing.
		if(itemId < 3) // options 0 - 2 are: all, upcoming, and past
		{
			item.setChecked(true);
			menu.getItem(0).setTitle(item.getTitle());
			sorting = itemId;
			global.GetImplicitSettings().SetSortAppointments(sorting);
			
			DisplayAppointments();
		}
		else
		{
			switch(itemId)
			{
			case 5: // create
				// Null arguments open the editor for a new appointment.
				dashboard.DisplaySetAppointment(null);
				break;
			}
		}			
	}
	
	// end menu stuff
	
	
	public class AppointmentItemAdapter extends ArrayAdapter<User.Appointment> {
	    public AppointmentItemAdapter(Context context, int textViewResourceId, List<User.Appointment> appointmentList) 
	    {
	            super(context, textViewResourceId, appointmentList);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	         
	         View v = convertView;
	         User.Appointment appointment = appointments.get(position);
	         
	         if (v == null)
	         {
	             // first lets initialize our row from resources
	             // this method is specifically designed to do so
	             v = inflater.inflate(R.layout.single_appointment, null);
	             // The click listener is attached only at inflation; recycled rows keep it.
	             v.setOnClickListener(rowClicked); // it's now ready to recieve clicks
	         }
	         if (appointment != null)
	         {
	        	 // now updates to its text
	        	 v.setTag(appointment.id);
	        	 // A recycled row may still be highlighted from an earlier tap, so the selection
	        	 // is reset.
	        	 v.setSelected(false);
	        	 ((TextView)v.findViewById(R.id.single_appointment_title)).setText(appointment.name);
	        	 ((TextView)v.findViewById(R.id.single_appointment_date)).setText(appointment.GetNiceDate());
	        	 ((TextView)v.findViewById(R.id.single_appointment_contacts)).setText(appointment.GetContactNames(user));

	        	 TextView statusView = ((TextView)v.findViewById(R.id.single_appointment_status));
	        	 // A status badge appears only when notifications is non-empty. Its precedence is
	        	 // confirmed, then canceled, then a completed reminder, otherwise pending.
	        	 if(!appointment.notifications.equals(""))
	        	 {

	        		 if(appointment.confirmation.equals("confirmed"))
	        		 {
	        			 statusView.setText("Confirmed");
	        			 statusView.setBackgroundDrawable(global.getResources().getDrawable(R.drawable.single_appointment_confirmed));
	        		 }
	        		 else if(appointment.confirmation.equals("canceled"))
	        		 {
	        			 statusView.setText("Canceled");
	        			 statusView.setBackgroundDrawable(global.getResources().getDrawable(R.drawable.single_appointment_canceled));
	        		 }
	        		 else if(appointment.reminder.status.equals("completed"))
	        		 {
	        			 statusView.setText("Reminded");
	        			 statusView.setBackgroundDrawable(global.getResources().getDrawable(R.drawable.single_appointment_reminded));
	        		 }
	        		 else
	        		 {
	        			 statusView.setText("Pending");
	        			 statusView.setBackgroundDrawable(global.getResources().getDrawable(R.drawable.single_appointment_pending));
	        		 }
	        		 statusView.setVisibility(View.VISIBLE);
	        	 }
	        	 else
	        		 statusView.setVisibility(View.INVISIBLE);
	        	 
	         }
	         return v; // it is now safe to return the updated view
	    }
	}

	View.OnClickListener rowClicked = new View.OnClickListener() {
		public void onClick(View v) {
			v.setSelected(true);
			DisplayAppointmentOptions((String)v.getTag(), v);
		}
	};
	
	private void DisplayAppointments()
	{
		appointments.clear();
		// Seconds since the epoch, compared against appointment.time.
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		for(User.Appointment appointment : user.account.appointments)
		{
			// The contact filter is applied before the time mode. An appointment exactly at
			// currentTime counts as past, not upcoming.
			if(contactFilter != null && !appointment.contacts.contains(contactFilter))
				continue;
			if(sorting == 0)
				appointments.add(appointment);
			else if(sorting == 1 && appointment.time > currentTime) // upcoming
				appointments.add(appointment);
			else if(sorting == 2 && appointment.time <= currentTime) // past
				appointments.add(appointment);
		}

		boolean emptyAppointments = appointments.isEmpty();
		TextView appointmentsNoneHint = ((TextView)v.findViewById(R.id.appointmentsNoneHint));
		appointmentsNoneHint.setVisibility(emptyAppointments ? View.VISIBLE : View.GONE );
		// The hint text depends on both the contact filter and the mode, giving six possible
		// messages.
		if(emptyAppointments)
		{
			// adjustable hint
			int hintId;
			if(contactFilter != null)
			{
				if(sorting == 0)
					hintId = R.string.appointments_no_contact_all;
				else if(sorting == 1)
					hintId = R.string.appointments_no_contact_upcoming;
				else
					hintId = R.string.appointments_no_contact_past;
			}
			else
			{
				if(sorting == 0)
					hintId = R.string.appointments_no_all;
				else if(sorting == 1)
					hintId = R.string.appointments_no_upcoming;
				else
					hintId = R.string.appointments_no_past;
			}
			appointmentsNoneHint.setText(global.getResources().getString(hintId));
		}
		
		// Upcoming sorts ascending, so the soonest comes first; past and all sort descending, so
		// the most recent comes first. For times 100 and 200, upcoming lists 100 first, while all
		// and past list 200 first.
		Collections.sort(appointments, new Comparator<User.Appointment>(){
	        public int compare(User.Appointment a1, User.Appointment a2) {
	        	int diff;
	        	switch(sorting)
	        	{
	        	case 1: // upcoming
	        		diff = a1.time - a2.time;
	        		break;
	        	case 2: // past
	        		diff = a2.time - a1.time;
	        		break;
        		// Any unexpected mode falls through to the "all" ordering.
        		default:
	        	case 0: // all
	        		diff = a2.time - a1.time;
	        		break;	        		
	        	}
	            return diff;
	        }        	
	    });
		// Notified after sorting so the rows are drawn in their final order.
		appointmentDataAdapter.notifyDataSetChanged();
		
		// show or hide the "showing appointments for [contact]" hint box
		if(contactFilter == null)
			v.findViewById(R.id.appointmentsContactFilter).setVisibility(View.GONE);
		else
		{
			v.findViewById(R.id.appointmentsContactFilter).setVisibility(View.VISIBLE);
			// update the contact's name
			User.Contact c = user.FindContact(contactFilter);
			String contactName;
			if(c == null)
				contactName = "(contact deleted)";
			else
				contactName = c.GetFullName();

			((TextView)v.findViewById(R.id.appointmentsContactName)).setText(contactName);
		}
	}
	
	LinearLayout GetNextAppointmentLayout()
	{
		return (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.single_appointment, null);
	}
	
	void DisplayAppointmentOptions(final String appointmentId, final View item)
	{
		// The appointment is looked up fresh by id; if it has disappeared, no dialog opens.
		User.Appointment appointment = global.getCurrentUser().FindAppointment(appointmentId);
		if(appointment != null)
		{
			final User.Appointment appt = appointment;
			
			// Each list index matches a switch case below. "Edit contact" (index 2) is added only
			// when there is exactly one contact, so case 2 can safely read contacts.get(0).
			final List<String> items = new ArrayList<String>() {{
				add("Edit appointment");
				add("Delete appointment");
			}};
			if(appointment.contacts.size() == 1) // edit just 1 contact
				items.add("Edit contact");
	
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(user.FindAppointment(appointmentId).name);
			
			builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			    	
					switch(item)
					{
					case 0:
						Bundle args = new Bundle();
			    		args.putString("appointment", appointmentId);
			    		dashboard.DisplaySetAppointment(args);
			    		break;
					case 1:
						DeleteAppointment(appt);
		    		break;
					case 2:
						Bundle args2 = new Bundle();
			    		args2.putString("contact", appt.contacts.get(0));
			    		dashboard.DisplaySetContact(args2);
		    		break;
					}
			    }
			});
			if(appointmentOptionsDialog != null && appointmentOptionsDialog.isShowing())
				appointmentOptionsDialog.dismiss();
			appointmentOptionsDialog = builder.create();
			// Clears the highlight that rowClicked set, however the dialog closes.
			appointmentOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					item.setSelected(false);
					
				}
			});
			appointmentOptionsDialog.show();
		}
	}
	
	public void DeleteAppointment(final User.Appointment appointment)
	{

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // The Cancel button is routed here too but matches no case, so it only closes the
		        // dialog.
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	// Mark the appointment as stripped, send it to the server
		        	// and redisplay the list, which omits stripped appointments.
		        	
		        	appointment.Stripped = true;
		        	global.GetApi().SetAppointment(new ApiWrapper.ResponseListener(){public void Response(boolean successful, String message){}}, appointment);
		        	// The list is redrawn straight away, without waiting for the server's
		        	// response.
		        	DisplayAppointments();
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		builder.setMessage("Are you sure you want to delete this appointment?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("Cancel", dialogClickListener).show();
	}

	@Override
	public void TriggerUpdate() {
		// Called through Dashboard.LiveUpdatable to rebuild the list from the current account
		// data.
		DisplayAppointments();
	}
}
