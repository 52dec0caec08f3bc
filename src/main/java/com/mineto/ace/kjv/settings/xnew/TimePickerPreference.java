/*
 * Persists a time as a count of minutes, default 20 * 60 = 1200, and shows it as HH:MM in the
 * summary. onSetInitialValue loads the stored count, falling back to the XML default and then to
 * 1200.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.mineto.ace.kjv.R;

public class TimePickerPreference extends DialogPreference {

    private int minutes = 20 * 60;
    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_time_picker);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
        persistInt(minutes);
        // Splits the count into hours and remaining minutes, so 1230 gives 20 and 30, shown as
        // "20:30". %02d pads single digits, so 65 shows as "01:05". Counts of 1440 or more are not
        // wrapped, so 1500 shows as "25:00".
        int hours = minutes / 60;
        int mins = minutes % 60;
        setSummary(String.format("%02d:%02d", hours, mins));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 20 * 60);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored count wins over the XML default, with 1200, which shows as 20:00, as the final
        // fallback.
        setMinutes(getPersistedInt(defaultValue == null ? 20 * 60 : (int) defaultValue));
    }
}
