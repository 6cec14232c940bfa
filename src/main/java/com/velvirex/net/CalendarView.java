/*
 * Draws a week grid of seven day columns, Sunday first, by 24 hourly rows, and places the
 * account's appointments on it as colored blocks. The Calendar cal is the week cursor: DisplayWeek
 * snaps it to Sunday midnight of the shown week, and the nav buttons, the week spinner and a
 * second tap on a cell all move it from there. DisplayWeek fills the day headers, rebuilds the
 * spinner and calls DisplayAppointments, which waits for layout so it can measure row and column
 * positions. A first tap on a cell highlights it, and a second tap on the same cell passes that
 * cell's start time, in seconds, to the dashboard.
 */
package com.velvirex.net;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Calendar;
import java.util.Date;

public class CalendarView extends Dashboard.LiveUpdatable implements ActionBar.TabListener {
	View v;
	Dashboard dashboard;
	/**
	 * One row per hour of the day, index 0 being midnight; the click handler finds a tapped row's
	 * hour by its index here.
	 */
	RelativeLayout[] timeRows = new RelativeLayout[24];
	Global global;
	User user;
	TextView highlighter = null;
	LayoutInflater inflater;
	LinearLayout calendarTimeRows = null;
	LinearLayout columnHeaders = null;
	View calendarMainBody = null;
	RelativeLayout calendarAppointmentHolder = null;
	/**
	 * Right edge of the left gap view, measured after layout in DisplayAppointments; it is added
	 * to each column's left so the highlighter and blocks line up with the day columns.
	 */
	int headerGap = 0;

	/**
	 * Number of weeks the spinner lists before the shown week, and half the entry count, so entry
	 * 20 of 40 is the shown week.
	 */
	int numWeeksPadding = 20;

	Spinner weekSpinner;
	ArrayAdapter<String> weekSpinnerAdapter;

	Calendar cal = Calendar.getInstance();
	/**
	 * Bounds of the shown week in epoch seconds, not milliseconds, for comparison with appointment
	 * times; the end is exclusive.
	 */
	long calStartStamp = 0;
	long calEndStamp = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		dashboard = (Dashboard) getActivity();
		global = (Global) dashboard.getApplication();
		user = global.getCurrentUser();

		// Restores the cursor saved under "start"; DisplayWeek later snaps it to that week's
		// Sunday.
		if (savedInstanceState != null) {
			cal.setTimeInMillis(savedInstanceState.getLong("start"));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		v = inflater.inflate(R.layout.fragment_calendar, container, false);

		dashboard.selectedFragment = this;
		if (dashboard.menu != null) {
			MenuReady(dashboard.menu);
		}
		// Order matters: DisplayWeek uses the adapter from SetupWeekSpinner and the header and
		// highlighter views found in SetupCalendar.
		SetupWeekSpinner();
		SetupCalendar();
		DisplayWeek();

		// Reports a screen view named "Calendar" to Google Analytics each time the view is
		// created.
		Tracker tracker = EasyTracker.getInstance(global);
		tracker.set("&cd", "Calendar");
		tracker.send(MapBuilder.createAppView().build());

		return v;
	}

	public void SetupWeekSpinner() {
		weekSpinner = (Spinner) v.findViewById(R.id.calendarWeekSpinner);
		weekSpinnerAdapter = new ArrayAdapter<String>(global,
				R.layout.custom_array_adapter_calendar);
		weekSpinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		weekSpinner.setAdapter(weekSpinnerAdapter);
		weekSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are week offsets from entry numWeeksPadding, so position 22 moves cal
				// forward 14 days and position 18 moves it back 14; DisplayWeek then rebuilds the
				// spinner around the new week.
				int num = position - numWeeksPadding;
				cal.add(Calendar.DAY_OF_MONTH, num * 7);
				DisplayWeek();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saves the shown week's Sunday midnight in milliseconds for onCreate to restore.
		bundle.putLong("start", cal.getTimeInMillis());
	}

	@Override
	public void MenuReady(Menu menu) {
		ActionBar actionBar = dashboard.getSupportActionBar();
		actionBar.setTitle("Appointments");
		// Clears the shared menu so no items from another fragment stay; the title ends up as
		// "Calendar".
		menu.clear();
		actionBar.setTitle("Calendar");
	}

	void SetupTimeRowEvents(final RelativeLayout row) {

		// Touch runs before click: on finger release the x position within the row is stored as
		// the row's tag, and returning false lets the click still fire and read it.
		row.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					v.setTag(event.getX());
					break;
				}
				return false;
			}
		});

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) highlighter
						.getLayoutParams();
				// Picks the first day column whose right edge, shifted by headerGap, lies past the
				// tapped x; a tap over the time labels selects column 0, and a tap past the last
				// column selects none.
				for (int i = 0; i < columnHeaders.getChildCount(); i++) {
					View x = columnHeaders.getChildAt(i);
					int left = x.getLeft() + headerGap;
					if (x.getWidth() + left > (float) (v.getTag())) {
						// A second tap on the highlighted cell opens a new appointment there
						if (highlighter.getVisibility() == View.VISIBLE && params.leftMargin == left && params.topMargin == v.getTop()) {
							int hour = 0;
							for (int f = 0; f != timeRows.length; f++) {
								if (timeRows[f] == v) {
									hour = f;
									break;
								}
							}
							
							// cal sits at Sunday midnight, so setting the hour and adding the
							// column index gives the cell's start; for example, column 2 and row
							// 14 give Tuesday at 14:00.
							cal.clear(Calendar.MINUTE);
							cal.set(Calendar.HOUR_OF_DAY, hour);
							cal.add(Calendar.DATE, i);
							
							int date = (int) (cal.getTimeInMillis() / 1000);
							
							Bundle bundle = new Bundle();
							bundle.putInt("date", date);
							dashboard.DisplaySetAppointment(bundle);

						} else {
							// Narrows and shortens the highlighter by the width of the header's
							// second child; PlotAppointment takes the same offset, so both line
							// up.
							int hackWidth = ((ViewGroup)x).getChildAt(1).getWidth();
							params.width = x.getWidth() - hackWidth;
							params.height = v.getHeight() - hackWidth;
							// The second-tap check compares these margins to find out whether the
							// highlighted cell was tapped again.
							params.setMargins(left, v.getTop(), 0, 0);
							highlighter.setLayoutParams(params);
							highlighter.setVisibility(View.VISIBLE);
						}
						break;
					}
				}

			}

		});
	}

	void SetupCalendar() {
		calendarAppointmentHolder = (RelativeLayout) v.findViewById(R.id.calendarAppointmentHolder);
		calendarMainBody = v.findViewById(R.id.calendarMainBody);
		columnHeaders = (LinearLayout) v.findViewById(R.id.calendarColumnHeaders);
		calendarTimeRows = (LinearLayout) v.findViewById(R.id.calendarTimeRows);
		
		// Builds 24 hourly rows in 12-hour form: i of 0 gives "12 AM", 11 gives "11 AM", 12 gives
		// "12 PM" and 13 gives "1 PM", with the suffix on its own line.
		for (int i = 0; i < 24; i++) {
			RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.single_week_time, calendarTimeRows, false);
			timeRows[i] = row;
			SetupTimeRowEvents(row);

			TextView timeCell = (TextView) row.getChildAt(0);
			if (i < 12) {
				timeCell.setText(Integer.toString(i == 0 ? 12 : i) + "\nAM");
			} else {
				timeCell.setText(Integer.toString(i == 12 ? 12 : i - 12) + "\nPM");
			}
			
			calendarTimeRows.addView(row);
		}
		
		highlighter = (TextView) v.findViewById(R.id.calendarHighlighter);
		final ScrollView sv = (ScrollView) v.findViewById(R.id.calendarMainScroll);
		// Posted so it runs after layout, when row tops are known; it scrolls the 7 AM row to the
		// top.
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.scrollTo(0, calendarTimeRows.getChildAt(7).getTop());
			}
		});
		
		Button navBackButton = (Button) v.findViewById(R.id.calendarNavBack);
		navBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigateWeek(false);
			}
		});
		
		Button navForwardButton = (Button) v.findViewById(R.id.calendarNavForward);
		navForwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigateWeek(true);
			}
		});
		
	}

	void NavigateWeek(boolean forward) {
		// Moves one week either way; DisplayWeek then snaps to that week's Sunday.
		cal.add(Calendar.DATE,  forward ? 7 : -7);
		DisplayWeek();
	}

	void DisplayWeek() {
		// Hidden because its position refers to a cell of the week being left.
		highlighter.setVisibility(View.GONE);
		
		// Clears the time of day, then steps back a day at a time to Sunday, so cal ends at
		// midnight on the week's first day whatever time in the week it held.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			cal.add(Calendar.DATE, -1);
		}
		
		// Walks the seven headers from Sunday, setting each to the bold day of month plus the
		// short weekday name; the end stamp is Saturday midnight plus 86400 seconds.
		for (int i = 0; i < 7; i++) {
			if (i == 0) {
				calStartStamp = cal.getTimeInMillis() / 1000;
			} else if (i == 6) {
				calEndStamp = cal.getTimeInMillis() / 1000 + 86400;
			}
			
			RelativeLayout view = (RelativeLayout) columnHeaders.getChildAt(i);
			TextView textView = (TextView) view.getChildAt(0);
			
			textView.setText(Html.fromHtml("<big><b>"
					+ Integer.toString(cal.get(Calendar.DAY_OF_MONTH))
					+ "</b></big>"
					+ User.DateHelper.GetDayShort(cal.get(Calendar.DAY_OF_WEEK) - 1)));
			cal.add(Calendar.DATE, 1);
		}
		// Undoes the seven steps so cal is back at Sunday midnight for the spinner and the click
		// handler.
		cal.add(Calendar.DATE, -7);

		UpdateWeekSpinner();
		DisplayAppointments();
	}

	void UpdateWeekSpinner() {
		weekSpinnerAdapter.clear();

		// cal is borrowed to walk the weeks and is restored from d at the end, so later code still
		// sees the week's Sunday.
		Date d = cal.getTime();
		// Starts numWeeksPadding weeks back and adds twice that many labels, so the shown week
		// lands at entry numWeeksPadding, which is selected below.
		cal.add(Calendar.DATE, -numWeeksPadding * 7);
		for (int i = 0; i < (numWeeksPadding * 2); i++) {
			int startDay = 0;
			int startMonth = 0;
			int endDay = 0;
			int endMonth = 0;
		
			// Reads the first and last day by stepping seven days, then steps back; the printed
			// year is that of the start day.
			for (int f = 0; f < 7; f++) {
				if (f == 0) {
					startDay = cal.get(Calendar.DAY_OF_MONTH);
					startMonth = cal.get(Calendar.MONTH);
				} else if (f == 6) {
					endDay = cal.get(Calendar.DAY_OF_MONTH);
					endMonth = cal.get(Calendar.MONTH);
				}
				
				cal.add(Calendar.DATE, 1);
			}
			cal.add(Calendar.DATE, -7);
			
			String str = User.DateHelper.GetMonthShort(startMonth) + " " + Integer.toString(startDay) + " - ";
			// Names the end month only when the week spans two months; for example, a week from
			// the 28th to the 4th reads "<start month> 28 - <end month> 4, <year>".
			if (startMonth == endMonth) {
				str += Integer.toString(endDay);
			} else {
				str += User.DateHelper.GetMonthShort(endMonth) + " " + Integer.toString(endDay);
			}
			
			str += ", " + cal.get(Calendar.YEAR);
			
			weekSpinnerAdapter.add(str);
			
			cal.add(Calendar.DATE, 7);
		}
		
		cal.setTime(d);
		weekSpinnerAdapter.notifyDataSetChanged();
		weekSpinner.setSelection(numWeeksPadding);
	}

	void PlotAppointment(final User.Appointment appointment, float pixelMinuteHeightRatio) {
		Date date = User.DateHelper.ParseDate(appointment.time);
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		// DAY_OF_WEEK counts Sunday as 1, so subtracting one gives the column index that
		// DisplayWeek filled for that day.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		View column = columnHeaders.getChildAt(dayOfWeek);
		int left = column.getLeft() + headerGap;
		
		// The block's top is its hour row's top plus minutes times the ratio; with rows 90 pixels
		// apart the ratio is 1.5, so 9:40 starts 60 pixels below the 9 AM row.
		View row = calendarTimeRows.getChildAt(c.get(Calendar.HOUR_OF_DAY));
		int rowTop = row.getTop();
		rowTop = (int) (rowTop + (c.get(Calendar.MINUTE) * pixelMinuteHeightRatio));
		
		TextView tv = new TextView(global);
		// Added to the holder first so that getLayoutParams returns params from the holder, which
		// are then resized.
		calendarAppointmentHolder.addView(tv);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
		int hackWidth = ((ViewGroup)column).getChildAt(1).getWidth();
		params.width = column.getWidth() - hackWidth;
		// Height is the duration in minutes times the ratio, less the same offset as the width; at
		// 1.5 pixels per minute a 30-minute appointment is 45 pixels before the offset.
		params.height = (int) (appointment.duration * pixelMinuteHeightRatio) - hackWidth;
		params.setMargins(left, rowTop, 0, 0);

		tv.setLayoutParams(params);
		tv.setBackgroundColor(Color.parseColor("#62b492"));
		tv.setTextColor(Color.WHITE);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		tv.setTypeface(null, Typeface.BOLD);

		String name = "";
		// Several contacts show a count, such as "3 people - <name>"; otherwise the first
		// contact's full name is looked up, and an unknown contact leaves just " - " and the
		// appointment name.
		if (appointment.contacts.size() > 1) {
			name = Integer.toString(appointment.contacts.size()) + " people";
		} else {
			User.Contact contact = user.FindContact(appointment.contacts.get(0));
			if (contact != null) {
				name += contact.GetFullName();
			}
		}
		
		name += " - " + appointment.name;
		tv.setText(name);
		// Tapping a block passes the appointment id to the dashboard's DisplaySetAppointment.
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("appointment", appointment.id);
				dashboard.DisplaySetAppointment(bundle);
			}
		});
	}

	void DisplayAppointments() {
		// Old blocks are removed at once; placing the new ones is posted so it measures after
		// layout.
		calendarAppointmentHolder.removeAllViews();
		
		calendarAppointmentHolder.post(new Runnable() {
			@Override
			public void run() {
				// Pixels per minute is the gap between the first two row tops divided by 60.
				float pixelMinuteHeightRatio = (calendarTimeRows.getChildAt(1).getTop() - calendarTimeRows.getChildAt(0).getTop()) / 60f;
				headerGap = v.findViewById(R.id.calendarHeaderGapLeft).getRight();
				
				for (User.Appointment appointment : user.account.appointments) {
					// The week runs from its Sunday's midnight up to, not including, the next one.
					if (appointment.time >= calStartStamp && appointment.time < calEndStamp) {
						PlotAppointment(appointment, pixelMinuteHeightRatio);
					}
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Waits for the first layout after the change and removes itself so it runs once; it then
		// redraws the blocks and hides the highlighter, because the stored positions belong to the
		// old layout.
		ViewTreeObserver vto = v.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				calendarMainBody.post(new Runnable() {
					@Override
					public void run() {
						DisplayAppointments();
						highlighter.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void TriggerUpdate() {
		DisplayAppointments();
	}
}
