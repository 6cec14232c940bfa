/*
 * Lets the signed-in user view and edit their name, company, phone and timezone, change their
 * password, and sign out. onCreate picks the profile to start from. onCreateView then builds the
 * timezone spinner before DisplayProfile fills the fields, since selecting the timezone needs that
 * list. The profile field is the baseline: RequestLeave compares it with a profile read back from
 * the fields by ParsePage, and offers to save or discard any difference. Saving and signing out
 * set leavable, so that check is skipped afterwards.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Dashboard.LiveUpdatable
{
	/**
	 * Once true, RequestLeave lets the dashboard leave without comparing the page to the baseline.
	 */
	boolean leavable = false;
	
	Dashboard dashboard;
	Global global;
	User user;
	/**
	 * Baseline the page is compared against; DisplayProfile replaces it with whatever profile it
	 * shows.
	 */
	User.Profile profile;

	Spinner TZone;

	public static class TzInfo
	{
		public String desc;
		public String id;
		/**
		 * Offset from UTC in minutes; it orders the list and builds the (UTC±hh:mm) label.
		 */
		public int utc;
	}
	
	/**
	 * Kept in the same order as the spinner's entries, so a spinner position is an index into this
	 * list.
	 */
	List<TzInfo> TzInfoList;
	
	ArrayList<String> TZ1;
	
	List<String> timezoneOffsets = new ArrayList<String>();

	MenuItem saveItem;
	
	View v;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		dashboard = (Dashboard) getActivity();
		global = (Global) dashboard.getApplication();
		
		user = global.getCurrentUser();
		
		// After a restart the edits saved by onSaveInstanceState are parsed back; otherwise the
		// stored account profile is used.
		if(savedInstanceState != null)
			profile = user.ParseProfile(savedInstanceState.getString("state"));
		else
			profile = user.account.profile;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		dashboard.selectedFragment = this;
		
        v = inflater.inflate(R.layout.fragment_profile, container, false);
        
        SetupTimezone();
        
        SetupPasswordChange();
        
        View.OnClickListener saveClick = new View.OnClickListener()  {

			@Override
			public void onClick(View view) {
				SaveChanges();
			}
        };
        
		Button b = (Button) v.findViewById(R.id.profileSave2);
		
		b.setOnClickListener(saveClick);
        
        EditText phone = (EditText) v.findViewById(R.id.profilePhone);
        
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        // When the dashboard's menu already exists, the profile items are put in now.
        if(dashboard.menu != null)
        {
        	MenuReady(dashboard.menu);
        }        
		
		DisplayProfile(profile);
		// Restored edits are shown, but the stored profile stays the baseline that RequestLeave
		// compares against, so leaving still asks about them.
		if(savedInstanceState != null)
			profile = user.account.profile;
		
		// Reports this screen to Google Analytics under the screen name Profile.
		Tracker easyTracker = EasyTracker.getInstance(global);
		easyTracker.set("&cd", "Profile");
		easyTracker.send(MapBuilder.createAppView().build());
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) 
	{
		// Saves what the fields hold now, not the stored profile, so unsaved edits survive a
		// restart.
		bundle.putString("state", user.SerializeProfile(ParsePage()));
	}
	
	void SetupPasswordChange()
	{
       	Button b = (Button) v.findViewById(R.id.profileChangePassword);
        
       	b.setOnClickListener(new View.OnClickListener() {
			
			AlertDialog alert;
			
			@Override
			public void onClick(View v) {
				
				View dialog = dashboard.getLayoutInflater().inflate(R.layout.dialog_change_password, null);
				
				final ProgressBar loader = (ProgressBar) dialog.findViewById(R.id.changePasswordLoading);
				final LinearLayout fields = (LinearLayout) dialog.findViewById(R.id.changePasswordFields);
				final LinearLayout passwordOldWrap = (LinearLayout) dialog.findViewById(R.id.changePasswordOldWrap);
				final EditText passwordOld = (EditText) dialog.findViewById(R.id.changePasswordOld);
				final EditText passwordNew = (EditText) dialog.findViewById(R.id.changePasswordNew);
				final EditText passwordConfirm = (EditText) dialog.findViewById(R.id.changePasswordConfirm);
				
				// Both field groups stay hidden until the LoginCheck reply below says whether the
				// old password is needed.
				passwordOldWrap.setVisibility(View.GONE);
				fields.setVisibility(View.GONE);
				
				alert = new AlertDialog.Builder(dashboard).
						setPositiveButton("Ok", null).setNegativeButton("Cancel", null).create();

				alert.setTitle("Change Password");
				alert.setView(dialog);
				alert.setOnShowListener(new DialogInterface.OnShowListener()
				{
		            @Override
		            public void onShow(DialogInterface dialog)
		            {
		                // The Ok button's listener is replaced once the dialog is shown, so
		                // clicking Ok no longer closes the dialog. It stays open after a failed
		                // check and is dismissed only on success.
		                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		                b.setOnClickListener(new View.OnClickListener()
		                {
		                    @Override
		                    public void onClick(View v)
		                    {
		                    	String newPassword = passwordNew.getText().toString();
		                    	String confirmPassword = passwordConfirm.getText().toString();
		                    	String oldPassword = passwordOld.getText().toString();
		                    	
		                    	// The old password is required only while its field is shown;
		                    	// otherwise it is sent as an empty string. Example: new "abc" with
		                    	// confirmation "abd" passes the first two checks and stops at the
		                    	// mismatch.
		                    	if(passwordOldWrap.getVisibility()==View.VISIBLE && oldPassword.equals(""))
		                    	{
		                    		global.Alert("Enter your old password");
		                    		passwordOld.requestFocus();
		                    	}
		                    	else if(newPassword.equals(""))
		                    	{
		                    		global.Alert("Enter new password");
		                    		passwordNew.requestFocus();
		                    	}
		                    	else if(!newPassword.equals(confirmPassword))
		                    	{
		                    		global.Alert("New password and confirmation do not match");
		                    		passwordNew.requestFocus();
		                    	}
		                    	else
		                    	{
		                    		fields.setVisibility(View.GONE);
		                    		loader.setVisibility(View.VISIBLE);
		                    		
									global.GetApi().ChangePassword(new ApiWrapper.ResponseListener() {
										
										@Override
										public void Response(boolean successful, String message) {
											
											String error = "Invalid response from server";
											
											try
											{
												// No reply, as when the server can't be reached, is no JSON either.
												JSONObject f = new JSONObject(message == null ? "" : message);
												// Any non-empty "success" value counts as success.
												// Otherwise error takes the "error" text, which is
												// empty when that key is absent; only an unparsable
												// reply keeps the default message.
												if(!f.optString("success").equals(""))
												{
													global.Alert("Password changed successfully");
													
													alert.dismiss();
													
													return;
												}
												else
													error = f.optString("error");
											}
											catch(JSONException e) {}
												
											// Reached on every failure; the fields are shown again
											// so the user can retry.
											loader.setVisibility(View.GONE);
											fields.setVisibility(View.VISIBLE);
					                		global.Alert(error);
										}
									}, global.getCurrentUser().account.profile.user, newPassword, oldPassword);
		                    	
		                    	}
		                    }
		                });
		            }
		        });
				alert.show();
				
				global.GetApi().LoginCheck(new ApiWrapper.ResponseListener() {
					
					@Override
					public void Response(boolean successful, String message) {
						
						try
						{
							// No reply, as when the server can't be reached, is no JSON either.
							JSONObject f = new JSONObject(message == null ? "" : message);
							// Only an "inhouse" service shows the old-password field; any other
							// reply, even an unparsable one, leaves it hidden.
							if(f.optString("service").equals("inhouse"))
								passwordOldWrap.setVisibility(View.VISIBLE);
						}
						catch(JSONException e) {}

						// Runs whatever the reply, so the fields appear even when the check fails.
						loader.setVisibility(View.GONE);
						fields.setVisibility(View.VISIBLE);
					}
				}, global.getCurrentUser().account.profile.email);
			}
		});

	}
	
	void SetupTimezone()
	{
		TzInfoList = new ArrayList<TzInfo>();
		
		// Reads the bundled timezone JSON into one string, with its lines joined without breaks.
		InputStream tz_common = global.getResources().openRawResource(R.raw.tz_common);
		BufferedReader r = new BufferedReader(new InputStreamReader(tz_common));
		StringBuilder total = new StringBuilder();
		String line;
		try {
			while ((line = r.readLine()) != null) {
			    total.append(line);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try { r.close(); } catch (IOException e2) {}
		}
		
		String commonTimezones = total.toString();
		try {
			// If parsing fails, the empty list created above stays, so the spinner ends up holding
			// only the profile's own timezone.
			TzInfoList = global.GetJSONMapper().readValue(commonTimezones, new TypeReference<ArrayList<TzInfo>>(){});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean foundTz = false;
		
		for(TzInfo tzInfo : TzInfoList)
		{
			if(tzInfo.id.equalsIgnoreCase(profile.timezone))
			{
				foundTz = true;
				break;
			}
		}
		
		// Unknown profile timezone gets its own entry at the device's offset
		if(!foundTz)
		{
			TzInfo tz = new TzInfo();
			
			tz.desc = profile.timezone;
			tz.id = profile.timezone;
			// getRawOffset gives milliseconds without daylight saving; dividing by 1000 and then
			// 60 gives minutes, so -18000000 becomes -300.
			tz.utc = TimeZone.getDefault().getRawOffset() / 1000 / 60;
			
			TzInfoList.add(tz);
		}
		
		Collections.sort(TzInfoList, new Comparator<TzInfo>() {
			@Override
			public int compare(TzInfo lhs, TzInfo rhs) {
				// Sorts descending by offset, so +330 comes before -300; offsets in minutes are
				// small enough that the subtraction cannot overflow.
				return rhs.utc - lhs.utc;
			}
		});
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter spinnerAdapter = new ArrayAdapter(global, R.layout.custom_array_adapter);
		spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
				
		for(TzInfo tzInfo : TzInfoList)
		{
			timezoneOffsets.add(tzInfo.id);
			// Example: utc -300 gives -300/60 = -5 hours and 0 minutes, so the label is
			// "(UTC-05:00) " plus desc; utc 330 gives "(UTC+05:30) ".
			spinnerAdapter.add("(UTC" + String.format("%+03d:%02d) ", tzInfo.utc / 60, Math.abs(tzInfo.utc % 60)) + tzInfo.desc);
		}
		
		TZone = (Spinner) v.findViewById(R.id.profileTimezone);
		TZone.setAdapter(spinnerAdapter);
	}
	
	/**
	 * Selects the spinner row whose id matches the profile's timezone, ignoring case; with no
	 * match the selection is left as it was.
	 */
	void DisplayProfileTimezone(User.Profile profile)	
	{
		int i = 0;
		for(TzInfo tzInfo : TzInfoList)
		{
			if(tzInfo.id.equalsIgnoreCase(profile.timezone))
			{
				TZone.setSelection(i);
				break;
			}
			i++;
		}		
	}
	
	String GetSelectedTimezone()
	{
		int position = TZone.getSelectedItemPosition();
		// Relies on TzInfoList and the spinner adapter having been filled in the same order.
		return TzInfoList.get(position).id;
	}
	
	@Override
	public void MenuReady(Menu menu) 
	{
		// Clears the menu and adds items with ids 0, 1 and 2, the ids OptionItemSelected switches
		// on.
		dashboard.getSupportActionBar().setTitle("Profile");

		menu.clear();	
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, "Sign Out"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Cancel"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Save"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void OptionItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case 0:
			// Set before signing out so the dashboard can move away without the unsaved-changes
			// prompt.
			leavable = true;
			global.SignOut();
			dashboard.DisplayAppointments(null);	
			dashboard.mDrawerLayout.openDrawer(dashboard.slideMenuView);
			dashboard.CheckLogin();
			break;
		case 1:
			// Cancel leaves leavable false, unlike sign-out and save.
			dashboard.RestorePreviousFragment();
			break;
		case 2:
			SaveChanges();
			break;
		}
	}
	
	/**
	 * Starting from a copy of the stored profile carries over every field the page does not edit,
	 * such as email. modified comes from the baseline and the rest comes from the widgets.
	 */
	User.Profile ParsePage()
	{
		// Round-trip through serialization to get a copy of the stored profile
		User.Profile newProfile = user.ParseProfile(user.SerializeProfile(user.account.profile));
				
		newProfile.modified = profile.modified;
		newProfile.firstName = ((EditText) v.findViewById(R.id.profileFirstName)).getText().toString();
		newProfile.lastName = ((EditText) v.findViewById(R.id.profileLastName)).getText().toString();
		newProfile.company = ((EditText) v.findViewById(R.id.profileCompany)).getText().toString();
		// Separators are stripped, so "555-0100" is kept as "5550100".
		newProfile.phone = PhoneNumberUtils.stripSeparators(((EditText) v.findViewById(R.id.profilePhone)).getText().toString());
		
		newProfile.timezone = GetSelectedTimezone();
		
		return newProfile;
	}
	
	void SaveChanges()
	{
		User.Profile profile = ParsePage();
		
		// The reply is ignored: the page closes and "Profile saved" appears without waiting for
		// the server.
		global.GetApi().SetProfile(new ApiWrapper.ResponseListener() {
			
			@Override
			public void Response(boolean successful, String message) 
			{
			}
		}, profile);
		
		// Set so any later RequestLeave lets the page go without comparing.
		leavable = true;
		
		dashboard.RestorePreviousFragment();
		global.Alert("Profile saved");
	}
	
	private void DisplayProfile(final User.Profile profile)
	{
		// Whatever is displayed becomes the new baseline for RequestLeave.
		this.profile = profile;
		
		((TextView) v.findViewById(R.id.profileEmail)).setText(profile.email);
		((EditText) v.findViewById(R.id.profileFirstName)).setText(profile.firstName);
		((EditText) v.findViewById(R.id.profileLastName)).setText(profile.lastName);
		((EditText) v.findViewById(R.id.profileCompany)).setText(profile.company);
		((EditText) v.findViewById(R.id.profilePhone)).setText(PhoneNumberUtils.formatNumber(profile.phone));
		
		// Needs TzInfoList and TZone, so SetupTimezone must have run first.
		DisplayProfileTimezone(profile);
	}

	@Override
	public void TriggerUpdate() {
		// Shows the latest stored profile, replacing both the edits in the fields and the
		// baseline.
		DisplayProfile(user.account.profile);
	}

	@Override
	public void RequestLeave(final Dashboard.Callback callback) 
	{
		if(leavable)
		{
			callback.Leave();
			return;
		}
		
		// Both sides go through SerializeProfile, so the comparison is between serialized strings,
		// not objects.
		String working = user.SerializeProfile(ParsePage());
		String current = user.SerializeProfile(profile);
		
		if(working.equals(current))
		{
			callback.Leave();
		}
		else
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					
					// Save goes through SaveChanges, which returns to the previous fragment itself
					// rather than calling callback.Leave.
					SaveChanges();
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					
					callback.Leave();
					break;

				// Cancel only closes the dialog, and the page stays open.
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
			builder.setMessage("There are unsaved profile changes").setPositiveButton(
					"Save", dialogClickListener)
			.setNeutralButton("Discard", dialogClickListener).setNegativeButton("Cancel",
					dialogClickListener).show();
		}
	}

	@Override
	public boolean IsBackstackable() {
		return false;
	}
}
