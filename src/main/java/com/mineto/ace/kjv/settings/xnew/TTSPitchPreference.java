/*
 * Persists a pitch as a float, default 1.0, and shows it to one decimal in the summary.
 * onSetInitialValue loads a stored pitch, falling back to the XML default and then to 1.0.
 * setPitch updates the field, saves the value and refreshes the summary.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.mineto.ace.kjv.R;

public class TTSPitchPreference extends DialogPreference {

    private float pitch = 1.0f;
    public TTSPitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        persistFloat(pitch);
        // %.1f rounds to one decimal in the default locale, so 1.25 shows as "Current pitch: 1.3",
        // and some locales print a comma instead of a point.
        setSummary(String.format("Current pitch: %.1f", pitch));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns 1.0 when the android:defaultValue attribute at this index has no value.
        return a.getFloat(index, 1.0f);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setPitch(getPersistedFloat(defaultValue == null ? 1.0f : (float) defaultValue));
    }
}
