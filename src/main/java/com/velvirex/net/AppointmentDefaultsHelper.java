/*
 * Builds and reads the appointment-defaults form: it fills the reminder, CC and recurrence
 * spinners, then moves values between a `User.Template` (or raw strings) and the form's widgets.
 * Each `Display*` method writes one stored value into widgets, and the matching `Parse*` method
 * reads it back in the same encoding: minutes for durations and reminders, `|`-joined tokens for
 * notifications and CC, and fixed spinner positions. `DisplayFormat` also wires the message-format
 * field, so that template variable keys are drawn as inline bitmap labels and can be inserted
 * through `TemplateVariableDialog`. The setup methods must run before the display methods, because
 * the display methods select spinner positions that the adapters must already hold.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppointmentDefaultsHelper {
    /**
     * Stored recurrence codes, indexed by spinner position; the order must match the labels added
     * in `ResetRecurringList`.
     */
    static String[] recurringOptions = new String[]{"once", "daily", "weekdays", "weekly", "biweekly", "monthly", "bimonthly"};

    public static void SetupReminderOptions(Global global, View v) {
        Spinner spinner = (Spinner)v.findViewById(R.id.setAppointmentReminderIntervals);
        String[] items = global.getResources().getStringArray(R.array.reminderIntervals);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(global, R.layout.custom_array_adapter, items);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    public static void SetupCCMeOption(Global global, View v) {
        Spinner spinner = (Spinner)v.findViewById(R.id.setAppointmentCCMeOptions);
        String[] items = global.getResources().getStringArray(R.array.ccMeOptions);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(global, R.layout.custom_array_adapter, items);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    public static void ResetRecurringList(List<String> recurringList) {
        recurringList.clear();
        recurringList.add("One-time event");
        recurringList.add("Daily");
        recurringList.add("Every weekday (Mon–Fri)");
        recurringList.add("Weekly");
        recurringList.add("Biweekly");
        recurringList.add("Monthly");
        recurringList.add("Bimonthly");
    }

    /**
     * The caller's list is cleared and refilled, then becomes the adapter's backing data, so the
     * caller must not change it afterwards without refreshing the adapter.
     */
    public static void SetupRecurringOption(Global global, View v, List<String> recurringList) {
        Spinner recurringSpinner = (Spinner)v.findViewById(R.id.setAppointmentRecurring);
        ResetRecurringList(recurringList);
        ArrayAdapter<String> recurringAdapter = new ArrayAdapter<String>(global, R.layout.custom_array_adapter, recurringList);
        recurringAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        recurringSpinner.setAdapter(recurringAdapter);
        recurringSpinner.setSelection(0);
    }

    public static String ParseRecurring(View v) {
        int recurringSelect = ((Spinner)v.findViewById(R.id.setAppointmentRecurring)).getSelectedItemPosition();
        // A position of -1 means nothing is selected, and it falls back to index 0, "once".
        return recurringOptions[recurringSelect > -1 ? recurringSelect : 0];
    }

    public static void DisplayRecurring(String recurring, View v) {
        ((Spinner)v.findViewById(R.id.setAppointmentRecurring)).setSelection(Arrays.asList(recurringOptions).indexOf(recurring));
    }

    public static void DisplayTemplate(Global global, User.Template template, View v) {
        DisplayDuration(template.duration, v);
        // The template stores the reminder in minutes, but `DisplayReminder` expects seconds, so
        // the value is multiplied by 60 here.
        DisplayReminder(template.reminder * 60, v);
        DisplayNotifications(template.notifications, v);
        DisplayConfirmation(template.confirmation, v);
        DisplayCC(template.ccMe, v);
        DisplayFormat(template.format, v, global);
        DisplayRecurring(template.recurring, v);
    }

    public static void DisplayDuration(int duration, View v) {
        int durationHours = duration / 60;
        int durationMinutes = duration % 60;
        ((EditText) v.findViewById(R.id.setAppointmentDurationHours)).setText(Integer.toString(durationHours));
        ((EditText) v.findViewById(R.id.setAppointmentDurationMinutes)).setText(Integer.toString(durationMinutes));
    }

    /**
     * Takes seconds and picks the largest unit that shows the value exactly: spinner position 0
     * for minutes, 1 for hours, 2 for days, matching `ParseReminder`. For example, 5400 gives 90
     * minutes; 7200 gives 2 hours; 172800 gives 2 days; 0 falls through to 0 days.
     */
    public static void DisplayReminder(int time, View v) {
        long timeMinutes = ((long)time) / 60;
        long timeHours = timeMinutes / 60;
        long timeDays = timeHours / 24;
        timeHours %= 24;
        timeMinutes %= 60;
        Spinner reminderIntervals = (Spinner)v.findViewById(R.id.setAppointmentReminderIntervals);
        TextView reminderNumber = (TextView)v.findViewById(R.id.setAppointmentReminderNumber);

        // Leftover minutes mean neither hours nor days can show the value, so the whole span is
        // converted back to minutes; for 5400, 30 + 60×1 = 90.
        if (timeMinutes != 0) {
            timeMinutes += 60 * timeHours;
            timeMinutes += 24 * timeDays * 60;
            reminderIntervals.setSelection(0);
            reminderNumber.setText(Long.toString(timeMinutes));
        } else if (timeHours != 0) {
            reminderIntervals.setSelection(1);
            reminderNumber.setText(Long.toString(timeHours + 24 * timeDays));
        } else {
            reminderIntervals.setSelection(2);
            reminderNumber.setText(Long.toString(timeDays));
        }
    }

    public static void DisplayNotifications(String options, View v) {
        // `LITERAL` is required because a bare `|` is regex alternation and would not split the
        // tokens; the tokens match those written by `ParseNotifications`.
        List<String> notifications = Arrays.asList(Pattern.compile("|", Pattern.LITERAL).split(options));
        ((CheckBox)v.findViewById(R.id.setAppointmentNotificationSMS)).setChecked(notifications.contains("sms"));
        ((CheckBox)v.findViewById(R.id.setAppointmentNotificationCall)).setChecked(notifications.contains("tts"));
        ((CheckBox)v.findViewById(R.id.setAppointmentNotificationEmail)).setChecked(notifications.contains("email"));
    }

    public static void DisplayConfirmation(String confirmation, View v) {
        ((CheckBox)v.findViewById(R.id.setAppointmentConfirmation)).setChecked(confirmation.equals("pending"));
    }

    public static void DisplayCC(String options, View v) {
        List<String> cc = Arrays.asList(Pattern.compile("|", Pattern.LITERAL).split(options));
        Spinner ccOptions = (Spinner)v.findViewById(R.id.setAppointmentCCMeOptions);

        // Both tokens are checked first, so a string holding email and sms maps to position 3
        // rather than to either single option; positions match `ParseCCMe`.
        if (cc.contains("email") && cc.contains("sms")) {
            ccOptions.setSelection(3);
        } else if (cc.contains("sms")) {
            ccOptions.setSelection(2);
        } else if (cc.contains("email")) {
            ccOptions.setSelection(1);
        } else {
            ccOptions.setSelection(0);
        }
    }

    /**
     * Renders text as a bitmap exactly one text-size tall, sized for the screen's scaled density,
     * so it can stand in for characters inside the edit field.
     */
    public static Bitmap textAsBitmap(Global global, String text) {
        float textSize = 15 * global.ScaledDensity();

        Paint p = new Paint();
        p.setTextSize(textSize);
        p.setColor(Color.parseColor("#bd5400"));
        p.setFakeBoldText(true);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.MONOSPACE);
        p.setTextAlign(Paint.Align.CENTER);

        // Setting the baseline at height minus descent keeps descenders inside the bitmap.
        float yBaseline = textSize - p.descent();
        // Two pixels of padding are added, and with centered alignment the text is drawn at half
        // the width.
        float width = p.measureText(text) + 2;

        Bitmap image = Bitmap.createBitmap((int)width, (int)textSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, width / 2, yBaseline, p);

        return image;
    }

    /**
     * Covers the key's characters, from `position` to `position` plus the key length, with an
     * image of the variable's lowercased description in brackets. The underlying text stays the
     * raw key, so `ParseFormat` returns keys rather than labels. `SPAN_EXCLUSIVE_EXCLUSIVE` keeps
     * text typed at either edge out of the span.
     */
    public static void DisplayTemplateVariable(Global global, Editable editable, int variableIndex, int position) {
        editable.setSpan(new ImageSpan(global, textAsBitmap(global, "[" + global.GetApi().TemplateVariableDesc[variableIndex].toLowerCase(Locale.US) + "]")), position, position + global.GetApi().TemplateVariableKeys[variableIndex].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void DisplayFormat(String format, View v, Global global) {
        final EditText templateText = (EditText)v.findViewById(R.id.setAppointmentFormat);
        final Editable editable = templateText.getText();

        // While help is enabled, every time the field gains focus a hint dialog opens; ticking its
        // checkbox and pressing Ok turns help off and removes this listener.
        if (global.GetImplicitSettings().GetShowTemplateHelp()) {
            templateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(), R.style.AboutDialog)).create();
                        final View hint = View.inflate(new ContextThemeWrapper(v.getContext(), R.style.AboutDialog), R.layout.dialog_format_hint, null);

                        alertDialog.setView(hint);
                        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                boolean  isChecked = ((CheckBox)hint.findViewById(R.id.dialogFormatHintCheckbox)).isChecked();
                                if (isChecked) {
                                    global.GetImplicitSettings().SetShowTemplateHelp(false);
                                    templateText.setOnFocusChangeListener(null);
                                }
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
        }

        Button insertVariable = (Button)v.findViewById(R.id.setAppointmentButton);
        insertVariable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Variables are inserted at the cursor, so the dialog opens only while the field
                // has focus; otherwise an explanation is shown, and dismissing it moves focus to
                // the field.
                if (templateText.isFocused()) {
                    new TemplateVariableDialog(global, templateText, editable).show(global.dashboardStore.getSupportFragmentManager(), "");
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do here; the dismiss listener restores focus
                        }
                    });
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            templateText.requestFocus();
                        }
                    });
                    alertDialog.setTitle("Insert Message Variable");
                    alertDialog.setMessage("First, move the blinking cursor in the message text to where you would like to insert a variable. Then press this Insert button again.");
                    alertDialog.show();
                }
            }
        });

        // The `Editable` obtained above is the field's own buffer, so clearing and appending here
        // replaces the field's text in place.
        editable.clear();
        editable.append(format);
        String[] keys = global.GetApi().TemplateVariableKeys;

        for (int i = 0; i < keys.length; i++) {
            int index = -1;
            // Searching from `index + 1` finds every occurrence of each key, overlapping ones
            // included, and spans each one.
            while((index = format.indexOf(keys[i], index+1)) != -1) {
                DisplayTemplateVariable(global, editable, i, index);
            }
        }
    }

    /**
     * Returns minutes; "1" hours and "30" minutes give 90. Minutes are parsed first, so a bad
     * minutes value returns 0, while a bad hours value still keeps the minutes.
     */
    public static int ParseDuration(View v) {
        int duration = 0;
        try {
            duration = duration + Integer.parseInt(((EditText) v.findViewById(R.id.setAppointmentDurationMinutes)).getText().toString());
            duration = duration + (60 * Integer.parseInt(((EditText) v.findViewById(R.id.setAppointmentDurationHours)).getText().toString()));
        } catch (Exception e) {}
        return duration;
    }

    public static String ParseNotifications(View v) {
        List<String> notificationsArray = new ArrayList<String>();
        if (((CheckBox)v.findViewById(R.id.setAppointmentNotificationSMS)).isChecked()) {
            notificationsArray.add("sms");
        }
        if (((CheckBox)v.findViewById(R.id.setAppointmentNotificationCall)).isChecked()) {
            notificationsArray.add("tts");
        }
        if (((CheckBox)v.findViewById(R.id.setAppointmentNotificationEmail)).isChecked()) {
            notificationsArray.add("email");
        }
        // Empty when no box is checked; otherwise the tokens appear in sms, tts, email order, for
        // example `sms|email`.
        return TextUtils.join("|",notificationsArray);
    }

    public static String ParseConfirmation(View v) {
        String confirmation = "none"; // send confirmation is off by default
        if (((CheckBox)v.findViewById(R.id.setAppointmentConfirmation)).isChecked()) {
            confirmation =  "pending";
        }
        return confirmation;
    }

    /**
     * Returns minutes: the number is scaled by the unit at the selected spinner position, so 2
     * with hours selected gives 120. Any parse failure yields 0.
     */
    public static int ParseReminder(View v) {
        int reminderTime = 0;
        try {
            reminderTime = Integer.parseInt(((EditText) v.findViewById(R.id.setAppointmentReminderNumber)).getText().toString());

            switch (((Spinner) v.findViewById(R.id.setAppointmentReminderIntervals)).getSelectedItemPosition()) {
                case 0: // minutes

                    break;
                case 1: // hours
                    reminderTime = reminderTime * 60;
                    break;
                case 2: // days
                    reminderTime = reminderTime * 60 * 24;
                    break;
            }
        } catch (Exception e) {
            reminderTime = 0;
        }
        return reminderTime;
    }

    public static String ParseCCMe(View v) {
        String cc = "none";
        // Position 0 and any unlisted position keep "none".
        switch(((Spinner)v.findViewById(R.id.setAppointmentCCMeOptions)).getSelectedItemPosition()) {
            case 1: // email
                cc = "email";
                break;
            case 2: // sms
                cc = "sms";
                break;
            case 3: // email & sms
                cc = "email|sms";
                break;
        }
        return cc;
    }

    public static String ParseFormat(View v) {
        return ((EditText)v.findViewById(R.id.setAppointmentFormat)).getText().toString();
    }
}
