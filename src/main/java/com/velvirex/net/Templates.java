/*
 * Shows the current account's templates as a list and lets the user act on one; it reads the same
 * `user.account.templates` list that a sync replaces, and `TriggerUpdate` redraws it. Tapping a
 * row reads the template id stored in the row's tag and opens an options dialog. The dialog's
 * choices either hand a bundle holding that id to the dashboard, or change the template or profile
 * locally, send it through the API and redraw at once. The action bar's single Create item opens
 * the template editor with no id.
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
import java.util.List;

public class Templates extends Dashboard.LiveUpdatable {
	Global global;
	Dashboard dashboard;
	LayoutInflater inflater;
	ListView mainLayout;
	User user;
	AlertDialog templateOptionsDialog;
	View v;
	TemplateItemAdapter templateDataAdapter;

	/**
	 * The tag is the template id that `getView` stored on the row; the row stays highlighted until
	 * the options dialog is dismissed.
	 */
	View.OnClickListener rowClicked = new View.OnClickListener( ) {
		@Override
		public void onClick(View v) {
			v.setSelected(true);
			DisplayTemplateOptions( (String)v.getTag(), v );
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields must be set here because `onCreateView` and the adapter use `dashboard`,
		// `global` and `user`; registering as `selectedFragment` makes this fragment the
		// dashboard's current one.
		dashboard = (Dashboard)getActivity();
		dashboard.selectedFragment = this;
		global = (Global)dashboard.getApplication();
		user = global.getCurrentUser();
		// getCount and getView read the account's current template list, which a full sync
		// replaces. Changes show only after notifyDataSetChanged.
		templateDataAdapter = new TemplateItemAdapter( global, android.R.layout.simple_list_item_1, user.account.templates);
		super.onCreate( savedInstanceState );
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_templates, container, false);
		this.inflater = inflater;

		mainLayout = (ListView)v.findViewById(R.id.templatesContainer);
        mainLayout.setAdapter( templateDataAdapter);
		// When the dashboard's menu already exists, the title and Create item are set now rather
		// than waiting for it.
		if( dashboard.menu != null )
			MenuReady( dashboard.menu );
		DisplayTemplates();
		// Restores the position saved in `onSaveInstanceState`: for example, index 4 with top -30
		// puts row 4 thirty pixels above the list's top edge.
		if( savedInstanceState != null ) {
			mainLayout.setSelectionFromTop( savedInstanceState.getInt("scrollIndex"), savedInstanceState.getInt("scrollTop") );
		}
		Tracker easyTracker = EasyTracker.getInstance(global);
		// The `&cd` field sets the screen name, so the app-view hit is recorded as "Templates".
		easyTracker.set( "&cd", "Templates");
		easyTracker.send( MapBuilder.createAppView( ).build( ) );
		return v;
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putInt( "scrollIndex", mainLayout.getFirstVisiblePosition() );
		View firstRow = mainLayout.getChildAt( 0 );
		// With no rows, `getChildAt(0)` is null, so the offset falls back to 0.
		bundle.putInt( "scrollTop", firstRow == null ? 0 : firstRow.getTop( ) );
	}

	@Override
	public void MenuReady(Menu menu) {
		dashboard.getSupportActionBar().setTitle("Templates");
		// Clearing the menu removes items left by the previous screen; the id 0 given to Create is
		// the id that `OptionItemSelected` checks.
		menu.clear();
		MenuItem itemCreate = menu.add(0,0,0,"Create");
		itemCreate.setIcon(R.drawable.ic_menu_add);
		MenuItemCompat.setShowAsAction(itemCreate, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void OptionItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: // New template
			dashboard.DisplaySetTemplate(null);
			break;
		}
	}

	private void DisplayTemplates() {
		templateDataAdapter.notifyDataSetChanged();
	}
	LinearLayout GetNextTemplateLayout() {
		return (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.single_template, null);
	}

	void DisplayTemplateOptions( final String templateId, final View item ) {
		// An id with no matching template returns null, and then no dialog opens.
		final User.Template template = user.FindTemplate( templateId );
		if( template != null ) {
			// Each list position is the `which` index in the switch below: 0 create, 1 edit, 2
			// delete, 3 make default.
			final List<String> items = new ArrayList<String>() {{
				add("Create appointment");
				add("Edit template");
			}};
			
			// Add the 'make default' and 'delete' options if this is not their default template
			if( user.FindDefaultTemplate( ) != template ) {
				// Delete must stay at position 2 and Make default at 3, or the switch would run
				// the wrong action.
				items.add( "Delete template" );
				items.add( "Make default" );
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(template.key);
			builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch( item) {
					case 0: // Create an appointment using this template
						Bundle b = new Bundle( );
						b.putString( "template", templateId );
						dashboard.DisplaySetAppointment( b );
						break;
					case 1: // Edit
						Bundle eb = new Bundle( );
						eb.putString( "template", templateId );
						dashboard.DisplaySetTemplate( eb );
						break;
					case 2: // Delete
						DeleteTemplate( template );
						break;
					case 3: // Make default
						// The profile is changed locally before the request is sent, and the list
						// is redrawn without waiting for the response, so the Default badge moves
						// at once.
						user.account.profile.template = template.id;
						global.GetApi( ).SetProfile( new ApiWrapper.ResponseListener( ) {
							public void Response( boolean success, String msg ) {

							}
						}, user.account.profile );
						DisplayTemplates( );
						break;
					default:
						break;
					}
				}
			});
			// Only one options dialog is kept open; dismissing the old one also runs its listener,
			// which clears that row's highlight.
			if( templateOptionsDialog != null && templateOptionsDialog.isShowing() )
				templateOptionsDialog.dismiss();
			templateOptionsDialog = builder.create();
			templateOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// This runs on any dismissal, whether the user picked an option or cancelled.
					item.setSelected(false);
				}
			});
			templateOptionsDialog.show();
		}
	}
	public void DeleteTemplate(final User.Template template) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					//Yes button clicked
					template.Stripped = true;
					global.GetApi( ).SetTemplate( new ApiWrapper.ResponseListener( ) {
						public void Response( boolean success, String msg ) {

						}
					}, template );
					// The list is redrawn right away, without waiting for the API response.
					templateDataAdapter.notifyDataSetChanged( );
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//Cancel button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(dashboard);
		builder.setMessage("Are you sure you want to delete this template?").setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("Cancel", dialogClickListener).show();
	}
    /**
     * `getCount` and `getView` ignore the list given to the constructor and read
     * `user.account.templates` each time, so the adapter follows whatever list the account holds
     * now.
     */
    public class TemplateItemAdapter extends ArrayAdapter<User.Template> {
        public TemplateItemAdapter(Context context, int textViewResourceId, List<User.Template> objects) {
            super(context, textViewResourceId, objects);

        }
        @Override
        public int getCount() {
            return user.account.templates.size();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            User.Template template = user.account.templates.get(position);

            //Check to see if this list item is being reused from the ListView
            if (v == null) {
                // Only new rows get the click listener; recycled rows already have it.
                v = inflater.inflate(R.layout.single_template, null);
                v.setOnClickListener(rowClicked);
            }
            if (template != null) {
                //Set the list item text to the current template
                TextView title = ((TextView) v.findViewById(R.id.single_template_title));
                title.setText(template.key);
                TextView desc = ((TextView) v.findViewById(R.id.single_template_desc));
                desc.setText(template.name);
                TextView duration = ((TextView) v.findViewById(R.id.single_template_top_right));
                duration.setText(Integer.toString(template.duration) + " minutes");

                // The click handler reads this tag to find the template.
                v.setTag(template.id);
                // A recycled row may still be selected from another template, so the selection is
                // reset here.
                v.setSelected(false);
                // Marks the default template
                TextView tvStatus = (TextView) v.findViewById(R.id.single_template_status);
                
                if( user.FindDefaultTemplate( ) == template ) {
                	tvStatus.setText("Default");
                	tvStatus.setBackgroundDrawable( global.getResources().getDrawable( R.drawable.single_appointment_confirmed ) );
                	tvStatus.setVisibility( View.VISIBLE );
                } else {
                	// `INVISIBLE` keeps the badge's space, so rows line up whether or not they are
                	// the default.
                	tvStatus.setVisibility( View.INVISIBLE );
                }
            }

            return v;
        }
    }
	@Override
	public void TriggerUpdate() {
		// Redraws the list from the account's current template list.
		DisplayTemplates( );
	}

}
