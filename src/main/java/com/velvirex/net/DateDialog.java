/*
 * A DialogFragment that stacks a date picker over a time picker, both seeded from one Calendar.
 * Set writes the picked fields back into that Calendar, clears seconds and milliseconds, and
 * passes the resulting Date to the listener. Cancel only notifies the listener. The constructor,
 * onCreateDialog and the Set handler all share the same Calendar. An instance made without a
 * listener turns itself off in onCreate, before any dialog is built.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick an appointment's date and time, starting from the given date (null: now).
 * The choice, to the minute, goes to the listener.
 */
public class DateDialog extends DialogFragment {
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(Date date);
        public void onDialogNegativeClick();
    }

    /**
     * Null only through the no-argument constructor, and onCreate dismisses such an instance; the
     * button handlers call it without a null check.
     */
    private final NoticeDialogListener listener;
    /**
     * Starts at the current time; the constructor replaces it with start when one is given, and
     * Set replaces it with the user's choice.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DateDialog(NoticeDialogListener listener, Date start) {
        this.listener = listener;
        if (start != null)
            calendar.setTime(start);
    }

    /** The framework recreates the dialog through this; the form it answered to is gone. */
    public DateDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without a caller, it closes.
        if (listener == null) {
            // With showsDialog off, the fragment builds no dialog, so onCreateDialog is not
            // called; dismiss then removes the fragment itself.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker datePicker = new DatePicker(getActivity());
        // Calendar.MONTH is zero-based, as DatePicker expects, so it needs no adjustment; the null
        // listener means the picker is read only when Set is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        final TimePicker timePicker = new TimePicker(getActivity());
        // HOUR_OF_DAY runs 0 to 23, the range the picker's current hour uses whatever its display
        // mode.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.addView(datePicker);
        pickers.addView(timePicker);
        // Stacked vertically, the two pickers can be taller than the dialog, so they scroll.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(pickers);

        return new AlertDialog.Builder(getActivity())
            .setTitle("Appointment date and time")
            .setView(scroll)
            .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The six-argument set leaves milliseconds untouched, hence the next line;
                    // picking 10:30 yields exactly 10:30:00.000, a whole minute.
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    listener.onDialogPositiveClick(calendar.getTime());
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogNegativeClick();
                }
            })
            .create();
    }
}
