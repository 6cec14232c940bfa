/*
 * Hosts the app's screens as fragments in one content area beside a sliding drawer, and keeps its
 * own back stack of at most ten saved screens. Screen changes go through DisplayFragment, which
 * asks the current fragment to leave via RequestLeave, pushes that fragment's saved state and
 * class onto RealBackstack, and then lets DoDisplayFragment swap the new fragment in and record it
 * as selectedFragment. selectedFragment is the shared hub: menu creation, unmatched menu clicks,
 * back presses and sync updates from Global are forwarded to it. At creation the activity also
 * checks login, prompting with a dialog when logged out and otherwise reporting crash traces and
 * filling in the profile's phone, location and push registration.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class Dashboard extends ActionBarActivity implements ActionBar.OnNavigationListener {
	// For display & callbacks.
	Context me = this;

	boolean initSync = true;

	// Lists and such.
	View slideMenuView;
	SlideMenuAdapter slideMenuAdapter;
	Handler handler = new Handler();
	DrawerLayout mDrawerLayout;
	/**
	 * Request codes that onActivityResult matches to route results.
	 */
	static int PICK_CONTACT = 56;
	static int LOGIN_DIALOG = 358;

	// Some required class members.
	Global global;
	User user;
	Menu menu;
	/**
	 * Set by DoDisplayFragment and also by fragments such as Contacts when they create their
	 * views.
	 */
	LiveUpdatable selectedFragment;
	/**
	 * Index 0 is the most recent screen; its saved Bundle later becomes the arguments of the
	 * re-created fragment.
	 */
	List<Pair<Bundle, Class<LiveUpdatable>>> RealBackstack = new ArrayList<Pair<Bundle, Class<LiveUpdatable>>>();
	Runnable hideSlidingMenuRunnable = new Runnable() {
		@Override
		public void run() {
			mDrawerLayout.closeDrawer(slideMenuView);
		}
	};

	// Schedule to hide sliding menu.
	void HideSlidingMenu() {
		// Closing is delayed by 60 ms instead of happening at once.
		handler.postDelayed(hideSlidingMenuRunnable, 60);
	}

	// Helper to determine fragment from sliding menu selection.
	Class DetermineSelectedFragment(int position) {
		// Drawer positions 0 to 8 map to screens; any other position returns null.
		Class onItemCreate = null;

		switch (position) {
		case 0:
			onItemCreate = Appointments.class;
			break;
		case 1:
			onItemCreate = Contacts.class;
			break;
		case 2:
			onItemCreate = CalendarView.class;
			break;
		case 3:
			onItemCreate = Profile.class;
			break;
		case 4:
			onItemCreate = Templates.class;
			break;
		case 5:
			onItemCreate = Settings.class;
			break;
		case 6:
			onItemCreate = Plan.class;
			break;
		case 7:
			onItemCreate = SetContact.class;
			break;
		case 8:
			onItemCreate = SetAppointment.class;
			break;
		}
		return onItemCreate;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize Facebook.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

		// Initialize visuals.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_dashboard);

		// Setup top layer of action bar.
		getSupportActionBar().setTitle("Appointment Keeper");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Setup user and update listener.
		global = (Global) getApplication();
		user = global.getCurrentUser();

		// Global keeps a reference to this activity until onDestroy clears it.
		global.dashboardStore = this;
		// The listener may be called off the UI thread, so it hops to the UI thread and updates
		// only a selected fragment that is visible.
		global.RegisterUpdateListener(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (selectedFragment != null && selectedFragment.isVisible()) {
							selectedFragment.TriggerUpdate();
						}
					}					
				});
			}
		});

		SetupSlidingMenu();

		// Without a saved state, open the drawer and show appointments.
		if (savedInstanceState == null) {
			mDrawerLayout.openDrawer(slideMenuView);
			DisplayAppointments(null);
		}

		// Check if user login and setup user.
		if (CheckLogin())
			global.GetApi().MiscLog(new ApiWrapper.ResponseListener() {				
				@Override
				public void Response(boolean success, String data) {
					// Eh, nothing to do.
				}
			}, "appOpened", "{}");
	}

	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}

	public void onStop() {
		super.onStop();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}

	public void onResume() {
		super.onResume();
	}

	// Setup menu items and initial selected item.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_dashboard, menu);

		// Stored so a fragment whose view is created later can still build its items into this
		// menu.
		this.menu = menu;
		if (selectedFragment != null)
			selectedFragment.MenuReady(menu);

		return true;
	}

	// Handle options menu selection.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home toggles the drawer and menu_add opens a new appointment; items a fragment added in
		// MenuReady fall to the default branch.
		case android.R.id.home:
			toggle();
			break;
		case R.id.menu_add:
			DisplaySetAppointment(null);
			break;
		default:
			// Otherwise, delegate to selectedFragment
			selectedFragment.OptionItemSelected(item);
			break;
		}
		return true;
	}

	@Override
	// Handle main menu navigation selection.
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}

	// Create sliding menu.
	void SetupSlidingMenu() {
		slideMenuView = findViewById(R.id.slideMenu);
		slideMenuAdapter = new SlideMenuAdapter(global, slideMenuView);
		slideMenuAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The class needs a public no-argument constructor; an unmapped position gives
					// null, the call throws, and the click is ignored.
					LiveUpdatable create = (LiveUpdatable) DetermineSelectedFragment(position).newInstance();
					DisplayFragment(create);
				}
				catch (Exception e) { }
			}
		});		
		slideMenuAdapter.setOnPlusClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The plus buttons open a new appointment at position 0 and a new contact at
				// position 1.
				if (position == 0)
					DisplayFragment(new SetAppointment());
				else if (position == 1)
					DisplayFragment(new SetContact());
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Num pixels for density.
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales from the 160 dpi baseline: at 480 dpi, 10 dp gives 10 * 3 = 30 pixels.
		return dp * (metrics.densityDpi / 160f);
	}

	void LaunchLogin(boolean existing) {
		Intent intent = new Intent(this, Authenticate.class);
		intent.putExtra("existingAccount", existing);
		// The existingAccount flag chooses sign-in over account creation; the result returns under
		// LOGIN_DIALOG.
		startActivityForResult(intent, LOGIN_DIALOG);
	}

	// Grab users account info
	boolean CheckLogin() {
		// When logged out, the login dialog is posted 400 ms later and false is returned;
		// CheckNulls runs only for a logged-in user.
		if (!user.LoggedIn()) {
			Handler dialogHandler = new Handler();
			dialogHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DisplayLoginDialog();
				}
			}, 400);
			return false;
		}

		CheckNulls();
		return true;
	}

	void CheckNulls() {
		// Catch uncaughts :)
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("CRASHED_FLAG")) {
			String trace = bundle.getString("CRASHED_FLAG");
			global.GetApi().MiscLog(null, "uncaughtException", trace);
			// Removing the extra means the same crash trace is reported only once.
			getIntent().removeExtra("CRASHED_FLAG");
			global.Alert("App recovered from crash");
		}

		// If we did not have a phone number before, now do.
		if (user.account.profile.phone == null || user.account.profile.phone.length() == 0) {
			String number = ApiWrapper.getPhoneNumber(this);
			if (number != null && number.length() != 0) {
				user.account.profile.phone = number;
				global.GetApi().SetProfile(new ApiWrapper.ResponseListener() {
					@Override
					public void Response(boolean success, String data) {
						// Nothing to do
					}
				}, user.account.profile);
			}
		}

		// Register the GeoIP
		if (user.account.profile.geo == null || user.account.profile.geo.ip == null || user.account.profile.geo.ip.length() == 0)
		{
			// When no location IP is stored, the lookup response is passed to RegisterGeo; the
			// server base can be overridden through a system property.
			GetRequest geoReq = new GetRequest(new GetRequest.CompletedListener() {
				@Override
				public void onTaskComplete(String data) {
					global.GetApi().RegisterGeo(data);
				}
			});
			geoReq.execute(System.getProperty("velvirex.server", "http://freegeoip.net/") + "json/");
		}


		// Register the GCM id.
		global.GetApi().RegisterGCM();
	}

	void DisplayLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		// The dialog cannot be cancelled, so it closes through its buttons; the back key sends the
		// task to the background instead.
		builder.setMessage("Setup your profile or sign in!").setCancelable(false)
		.setPositiveButton("I have an account", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LaunchLogin(true);
			}
		})
		.setNegativeButton("Create account", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LaunchLogin(false);
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					moveTaskToBack(true);
				return false;
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	void toggle() {
		if ( mDrawerLayout.isDrawerOpen(slideMenuView) ) {
			mDrawerLayout.closeDrawer(slideMenuView);
		}
		else {
			mDrawerLayout.openDrawer(slideMenuView);
		}
	}

	void HideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {  
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	
	/// New / fragment stuff
	public static class LiveUpdatable extends Fragment {
		public void TriggerUpdate() { /* Optional overload */ }
		public void OptionItemSelected(MenuItem item) { /* Optional overload */ }
		public void MenuReady(Menu menu) { /* Optional overload */ }	
		public boolean IsBackstackable() { return true; }
		/**
		 * An override may delay leaving, for example until it has saved, by calling Leave later;
		 * if it never calls Leave, the current screen stays.
		 */
		public void RequestLeave(Callback callback) { callback.Leave(); }
		public boolean HandleBack() { return false; }		
	}

	interface SimpleCallback { public void Leave(); }
	public abstract class Callback implements SimpleCallback { }

	void RestorePreviousFragment() {
		// Create our callback to run after this fragment has cleared.
		Callback c = new Callback() {
			@Override
			public void Leave() {
				// Now, that we've potentially saved, go to replace.
				if (RealBackstack.isEmpty()) {
					// Restore appointments.
					DoDisplayFragment(new Appointments());
				}
				else
				{
					try {
						// Else, pick first in list and restore.
						LiveUpdatable next = RealBackstack.get(0).second.newInstance();
						next.setArguments(RealBackstack.get(0).first);
						RealBackstack.remove(0);
						DoDisplayFragment(next);
					}
					catch (Exception e) { }
				}
			}
		};

		// Leave immediately, else delegate request to selectedfragment.
		if (selectedFragment == null)
			c.Leave();
		else
			selectedFragment.RequestLeave(c);
	}

	void DisplayFragment (final LiveUpdatable fragment) {
		// Showing a screen of the same class only closes the drawer, so opening the contact editor
		// with new arguments while it is already shown does nothing.
		if (selectedFragment != null && selectedFragment.getClass().equals(fragment.getClass())) {
			mDrawerLayout.closeDrawer(slideMenuView); 
			return;
		}
		
		// Create our callback to run after this fragment has cleared.
		Callback c = new Callback() {
			@Override
			public void Leave() {
				// Now, that we've potentially saved, go to replace.
				if (selectedFragment != null && selectedFragment.IsBackstackable()) {
					Bundle bundle = new Bundle();
					selectedFragment.onSaveInstanceState(bundle);
					RealBackstack.add(0, new Pair<Bundle, Class<LiveUpdatable>>(bundle, (Class<LiveUpdatable>) selectedFragment.getClass()));
					// The cap is ten entries: adding an eleventh drops the oldest, at the end of
					// the list.
					if (RealBackstack.size() > 10)
						RealBackstack.remove(RealBackstack.size() - 1);
				}
				DoDisplayFragment(fragment);
			}
		};

		// Leave immediately, else delegate request to selectedfragment.
		if (selectedFragment == null)
			c.Leave();
		else
			selectedFragment.RequestLeave(c);
	}

	void DoDisplayFragment (LiveUpdatable fragment) {
		// Clean up old nav bar stuff, and remove keyboard.
		HideKeyboard();
		getSupportActionBar().removeAllTabs();
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Create the transaction.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.contentFragment, fragment);
		// The commit is asynchronous, so the new fragment attaches after this method returns.
		fragmentTransaction.commit();

		// Handle the arguments for movement.
		if (fragment.getArguments() == null)
			fragment.setArguments(new Bundle());

		// Select this fragment, and hide slider.
		selectedFragment = fragment;
		// The drawer is closed after the short delay that HideSlidingMenu applies.
		if (mDrawerLayout.isDrawerOpen(slideMenuView))
			HideSlidingMenu();
	}

	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// The contact picker started by DisplayContactDialog returns here and is handed to the
		// selected fragment cast to SetContact.
		if (reqCode == PICK_CONTACT)
			((SetContact) selectedFragment).onActivityResult(reqCode, resultCode, data);
		else if (reqCode == LOGIN_DIALOG) {
			// Checking again re-posts the login dialog if the user is still logged out.
			CheckLogin();
			// Any result but RESULT_CANCELED counts as a completed login. It refreshes
			// the fragment and tags analytics with the user.
			if (resultCode != RESULT_CANCELED) {
				// Any result other than RESULT_CANCELED refreshes the current screen and tags the
				// analytics hit with the user.
				selectedFragment.TriggerUpdate();
				Tracker easyTracker = EasyTracker.getInstance(global);
				easyTracker.set("&sc", "start");
				easyTracker.send(MapBuilder.createAppView()
						.set(Fields.customDimension(1), user.account.profile.user)
						.build());
			}
		}
		else if (reqCode == Plan.PURCHASE_FLOW && resultCode == RESULT_OK) {
			// Forward the result to the Plan fragment if it is shown.
			if (selectedFragment != null && selectedFragment.getClass().equals(Plan.class)) {
				((Plan) selectedFragment).onActivityResult(reqCode, resultCode, data);
			}
		}
	}

	public void DisplayAppointments(Bundle bundle) {
		Appointments create = new Appointments();
		// The bundle may be null; DoDisplayFragment replaces null arguments with an empty Bundle.
		create.setArguments(bundle);
		DisplayFragment(create);
	}

	public void DisplaySetAppointment(Bundle bundle) {
		SetAppointment create = new SetAppointment();
		create.setArguments(bundle);
		DisplayFragment(create);
	}

	public void DisplayContacts() {
		DisplayFragment(new Contacts());
	}

	public void DisplaySetContact(Bundle bundle) {
		SetContact create = new SetContact();
		create.setArguments(bundle);
		DisplayFragment(create);
	}

	public void DisplayContactDialog() {
		// The picked contact comes back to onActivityResult under PICK_CONTACT.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT);
	}

	public void DisplaySetTemplate(Bundle bundle) {
		SetTemplate create = new SetTemplate();
		create.setArguments(bundle);
		DisplayFragment(create);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_MENU)  {			
			toggle();
			return true;
		}
		if( keyCode == KeyEvent.KEYCODE_BACK)  {			
			// The back key first closes an open drawer. With an empty back stack it sends the task
			// to the background; otherwise the fragment may consume the press, or the previous
			// screen is restored.
			if (mDrawerLayout.isDrawerOpen(slideMenuView)) {
				mDrawerLayout.closeDrawer(slideMenuView); 
			}
			else {
				if (RealBackstack.isEmpty())
					moveTaskToBack(true);
				else
					if (!selectedFragment.HandleBack())
						RestorePreviousFragment();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		// Clears the stored reference and the update listener so Global no longer calls into this
		// activity after it is destroyed.
		global.dashboardStore = null;
		global.UnregisterSyncListener();
		super.onDestroy();
	}
}
