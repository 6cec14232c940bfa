/*
 * Lets the user edit the current account's messaging profile: which channels send reminders, where
 * replies are forwarded, and the email subject format, split over two action-bar tabs.
 * onCreateView loads a profile into the radios and subject fields, taking the saved-state copy
 * after recreation and the stored profile otherwise. ParsePage reads the screen back into a fresh
 * copy of the stored profile, and SaveChanges sends that copy through the API before returning to
 * the previous fragment. RequestLeave compares the serialized on-screen and stored profiles to
 * decide whether to ask about unsaved changes. The radio listeners and UpdateVisibleOptions keep
 * only the checked option's description visible.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Settings  extends Dashboard.LiveUpdatable implements ActionBar.TabListener {
	Dashboard dashboard;
	View v;
	Global global;
	User user;
	/**
	 * Whether the Text Messages tab (position 0) is current; it is kept across recreation under
	 * the "tab" bundle key and used by MenuReady to reselect that tab.
	 */
	boolean firstTabSelected = true;
	boolean leavable = false;
	
	/**
	 * Two groups, reminders then reply forwarding, each of three {radio id, description text id}
	 * pairs; the radio at index 0 of a pair decides whether the text at index 1 is shown.
	 */
	int[][][] radioDescPairs = {
			{
					{R.id.settingRemindersRadio1, R.id.settingRemindersText1}, 
					{R.id.settingRemindersRadio2, R.id.settingRemindersText2}, 
					{R.id.settingRemindersRadio3, R.id.settingRemindersText3}
			}, {
					{R.id.settingReplyForwardingRadio1, R.id.settingReplyForwardingText1}, 
					{R.id.settingReplyForwardingRadio2, R.id.settingReplyForwardingText2}, 
					{R.id.settingReplyForwardingRadio3, R.id.settingReplyForwardingText3}
			}
		};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The host must be a Dashboard, or this cast throws.
	    dashboard = (Dashboard)getActivity();
	    dashboard.selectedFragment = this;
	    v = inflater.inflate(R.layout.fragment_settings, container, false);
	    global = ((Global)dashboard.getApplication());
	    user = global.getCurrentUser();
	    
	    ((Button)v.findViewById(R.id.settingsSave2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SaveChanges();
			}
		 });
	    
	    ((TextView)v.findViewById(R.id.widgetFormatTitle)).setText("EMAIL SUBJECT");
	    
	    // Listeners go on before DisplaySettings checks radios, so those checks also refresh the
	    // descriptions.
	    SetupRadioChanges();
	    
	    User.Profile profile;
	    // After recreation the edited, unsaved values come from the bundle written by
	    // onSaveInstanceState rather than from the stored profile.
	    if(savedInstanceState!=null){
	    	firstTabSelected = savedInstanceState.getBoolean("tab");
	    	profile = user.ParseProfile(savedInstanceState.getString("state"));
	    }
	    else{
	    	profile = user.account.profile;
	    }
	    
	    //if menu is ready then load it
	    if(dashboard.menu!=null) MenuReady(dashboard.menu);
	    
	    DisplaySettings(profile);
	    // Run again so descriptions are right even where no radio changes state, for example when
	    // no reminders radio matches the stored priority and all three descriptions must be
	    // hidden.
	    UpdateVisibleOptions();
	    
	    Tracker easyTracker = EasyTracker.getInstance(global);
	    easyTracker.set(Fields.SCREEN_NAME, "Settings");
	    easyTracker.send(MapBuilder.createAppView().build());
	    return v;
	}
	
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the on-screen values, not the stored profile, so edits survive recreation; errors
        // are not checked here.
        bundle.putString("state", user.SerializeProfile(ParsePage(false)));
        bundle.putBoolean("tab", firstTabSelected);
    }
    
    
    @Override
    public void MenuReady(Menu menu){
    	ActionBar actionBar = dashboard.getSupportActionBar();
    	actionBar.setTitle("Settings");
    	// The menu is rebuilt from scratch, and ids 1 and 2 are the ones OptionItemSelected
    	// handles.
    	menu.clear();
    	MenuItemCompat.setShowAsAction(menu.add( 0, 1, 0, "Cancel"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	MenuItemCompat.setShowAsAction(menu.add( 0, 2, 0, "Save"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tabA = actionBar.newTab().setText("Text Messages");
		ActionBar.Tab tabB = actionBar.newTab().setText("Email");
		tabA.setTabListener(this);
		tabB.setTabListener(this);
        // The second argument selects the tab, restoring the one recorded in firstTabSelected;
        // selection calls onTabSelected, which shows the matching section.
        actionBar.addTab(tabA, firstTabSelected);
        actionBar.addTab(tabB, !firstTabSelected);
    }
    
    @Override
    public void OptionItemSelected(MenuItem item){
        // Any other item id is ignored.
        switch (item.getItemId()) {
        case 1:
        	dashboard.RestorePreviousFragment();
            return;
        case 2:
            SaveChanges();
            return;
        }
    }
	
	User.Profile ParsePage(boolean checkErrors){
		// work on a copy so the stored profile stays untouched
		User.Profile newProfile = user.ParseProfile( user.SerializeProfile(user.account.profile) );
		newProfile.modified = user.account.profile.modified;
		
		newProfile.messaging.email.subjectText = AppointmentDefaultsHelper.ParseFormat(v);
		

		// Reminders radio 1 maps to "device|server", 2 to "device" and 3 to "server"; if none is
		// checked the priority becomes an empty string.
		List<String> messagingArray = new ArrayList<String>();
		if(((RadioButton)v.findViewById(R.id.settingRemindersRadio1)).isChecked()) {
			messagingArray.add("device");
			messagingArray.add("server");
		}
		else if(((RadioButton)v.findViewById(R.id.settingRemindersRadio2)).isChecked()) {
			messagingArray.add("device");
		}
		else if(((RadioButton)v.findViewById(R.id.settingRemindersRadio3)).isChecked()) {
			messagingArray.add("server");
		}
		newProfile.messaging.sms.priority = TextUtils.join("|", messagingArray);
		
		// Reply forwarding holds a single value, "sms", "email" or "none", or an empty string when
		// no radio is checked.
		List<String> replyForwardingArray = new ArrayList<String>();
		if(((RadioButton)v.findViewById(R.id.settingReplyForwardingRadio1)).isChecked()) {
			replyForwardingArray.add("sms");
		}
		else if(((RadioButton)v.findViewById(R.id.settingReplyForwardingRadio2)).isChecked()) {
			replyForwardingArray.add("email");
		}
		else if(((RadioButton)v.findViewById(R.id.settingReplyForwardingRadio3)).isChecked()) {
			replyForwardingArray.add("none");
		}
		newProfile.messaging.sms.replyForwarding = TextUtils.join("|", replyForwardingArray);
		
		return newProfile;
	}
	
	void SaveChanges(){
		// Only the copy built by ParsePage is sent; the stored account profile is not changed
		// here.
		User.Profile profile = ParsePage(true);
		
		// Returning to the previous fragment and the "Settings saved" alert follow this call
		// whatever response reaches the empty listener.
		global.GetApi().SetProfile(new ApiWrapper.ResponseListener() {
			@Override
			public void Response(boolean successful, String message) {
				
			}
		}, profile);
		
		((Dashboard)getActivity()).RestorePreviousFragment();
		global.Alert("Settings saved");
	}
	
	void SetupRadioChanges(){
		// One listener serves all six radios; it fires on check and uncheck alike, and each call
		// recomputes every description's visibility.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		    	UpdateVisibleOptions();
		    }
		};
		
		for(int[][] pairSeries : radioDescPairs){
			for(int[] pair : pairSeries){
				((RadioButton)v.findViewById(pair[0])).setOnCheckedChangeListener(listener);
			}
		}
	}
	
	void UpdateVisibleOptions(){
		for(int[][] pairSeries : radioDescPairs){
			for(int[] pair : pairSeries){
				// Example: with reminders radio 2 checked, settingRemindersText2 is shown and
				// Text1 and Text3 are gone; the reply-forwarding group works the same way.
				if( ((RadioButton)v.findViewById(pair[0])).isChecked() ) v.findViewById(pair[1]).setVisibility(View.VISIBLE);
				else v.findViewById(pair[1]).setVisibility(View.GONE);
			}
		}
	}
	
	private void DisplaySettings(User.Profile profile){

		// The "|" is compiled as a literal because in a regex it means alternation;
		// "device|server" splits to [device, server] and selects radio 1, while a value with
		// neither word leaves all three radios unchecked.
		List<String> messaging = Arrays.asList(Pattern.compile("|", Pattern.LITERAL).split(profile.messaging.sms.priority));
		
		if      (messaging.contains("device") && messaging.contains("server")) ((RadioButton)v.findViewById(R.id.settingRemindersRadio1)).setChecked(true);
		else if (messaging.contains("device"))                                 ((RadioButton)v.findViewById(R.id.settingRemindersRadio2)).setChecked(true);
		else if (messaging.contains("server"))                                 ((RadioButton)v.findViewById(R.id.settingRemindersRadio3)).setChecked(true);
		
		// Unlike reminders, reply forwarding always checks a radio: anything other than sms or
		// email, an empty value included, falls to radio 3.
		List<String> replyForwarding = Arrays.asList(Pattern.compile("|", Pattern.LITERAL).split(profile.messaging.sms.replyForwarding));
		
		if      (replyForwarding.contains("sms"))   ((RadioButton)v.findViewById(R.id.settingReplyForwardingRadio1)).setChecked(true);
		else if (replyForwarding.contains("email")) ((RadioButton)v.findViewById(R.id.settingReplyForwardingRadio2)).setChecked(true);
		else                                        ((RadioButton)v.findViewById(R.id.settingReplyForwardingRadio3)).setChecked(true);
		

	    AppointmentDefaultsHelper.DisplayFormat(profile.messaging.email.subjectText, v, global);
	}

	@Override
	public void TriggerUpdate() {
		// Redraws from the stored profile, replacing any unsaved choices on screen.
		DisplaySettings(user.account.profile);
	}
	


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Position 0 is Text Messages and 1 is Email; only one section is visible at a time.
		firstTabSelected = tab.getPosition()==0;
		if(tab.getPosition()==0){
			v.findViewById(R.id.settingsTabEmail).setVisibility(View.GONE);
			v.findViewById(R.id.settingsTabMessaging).setVisibility(View.VISIBLE);
		}
		else{
			v.findViewById(R.id.settingsTabEmail).setVisibility(View.VISIBLE);
			v.findViewById(R.id.settingsTabMessaging).setVisibility(View.GONE);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	@Override
	public boolean IsBackstackable(){
		return false;
	}
	
	
	@Override
	public void RequestLeave(final Dashboard.Callback callback){
		  // When leavable is false, leaving depends on whether the screen differs from the stored
		  // profile, compared as serialized strings.
		  if(leavable){
			  callback.Leave();
		  }
		  else{
			  String working = user.SerializeProfile(ParsePage(false));
			  String current = user.SerializeProfile(user.account.profile);
			    
			  if(working.equals(current)){
				  callback.Leave();
			  }
			  else{
		        // Save runs SaveChanges, which returns to the previous fragment itself rather than
		        // through callback; Discard leaves through callback; Cancel does nothing, so the
		        // screen stays.
		        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
		                    SaveChanges();
		                    break;
		                case DialogInterface.BUTTON_NEUTRAL:
		                	callback.Leave();
		                    break;
		                }
		            }
		        };
	
		        new AlertDialog.Builder(dashboard).setMessage("There are unsaved settings changes")
		        	.setPositiveButton("Save", dialogClickListener)
		            .setNeutralButton("Discard", dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();
		   	  }
		  }
	}
	
	
}
