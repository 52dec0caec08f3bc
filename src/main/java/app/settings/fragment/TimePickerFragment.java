/*
 * Edits a time of day stored as minutes after midnight in a TimePickerPreference, using a 24-hour
 * TimePicker. onBindDialogView splits the stored minutes into hour and minute for the picker.
 * onDialogClosed joins the picker's values back into minutes and saves them on a positive result
 * once the change listener accepts them. The same save also writes the hour and minute under their
 * own keys in the preference's SharedPreferences.
 */
package app.settings.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.TimePickerPreference;

public class TimePickerFragment
    extends PreferenceDialogFragmentCompat
{
    public TimePickerFragment() {}

    public static TimePickerFragment newInstance(String key) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    private TimePicker timePicker;
    /**
     * Minutes after midnight as read from the preference, in the range 0 to 1439 for any valid
     * time.
     */
    private int minutesOfDay;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TimePickerPreference pref = (TimePickerPreference) getPreference();
        minutesOfDay = pref.getMinutes();

        timePicker = view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);

        // Integer division and remainder split the total: 450 minutes gives hour 7 and minute 30.
        int hour = minutesOfDay / 60;
        int minute = minutesOfDay % 60;

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TimePickerPreference pref = (TimePickerPreference) getPreference();

            int newHour = timePicker.getCurrentHour();
            int newMinute = timePicker.getCurrentMinute();
            // The reverse of the split in onBindDialogView: 14:05 becomes 14 * 60 + 5 = 845.
            int newMinutesOfDay = newHour * 60 + newMinute;

            // Save to preference first
            if (pref.callChangeListener(newMinutesOfDay)) {
                pref.setMinutes(newMinutesOfDay);
                // Save current hour & minute to explicitly defined keys
                SharedPreferences prefs = pref.getSharedPreferences();
                // Both keys go through one editor so they are written together; apply() saves them
                // in the background.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("auto_start_hour", newHour);
                editor.putInt("auto_start_minute", newMinute);
                editor.apply();
            }
        }
    }
}
