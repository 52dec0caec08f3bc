/*
 * Persists a speech rate as a float, default 1.0, and shows it to one decimal in the summary.
 * onSetInitialValue loads a stored rate, falling back to the XML default and then to 1.0. setRate
 * updates the field, saves the value and refreshes the summary.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.mineto.ace.kjv.R;

public class TTSSpeechRatePreference extends DialogPreference {

    private float rate = 1.0f;
    public TTSSpeechRatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar_dialog_speech_rate);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
        persistFloat(rate);
        // %.1f rounds to one decimal in the default locale, so 0.75 shows as "Current rate: 0.8",
        // and some locales print a comma instead of a point.
        setSummary(String.format("Current rate: %.1f", rate));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns 1.0 when the android:defaultValue attribute at this index has no value.
        return a.getFloat(index, 1.0f);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setRate(getPersistedFloat(defaultValue == null ? 1.0f : (float) defaultValue));
    }
}
