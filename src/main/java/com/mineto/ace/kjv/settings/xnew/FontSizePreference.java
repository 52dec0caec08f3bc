/*
 * Persists an integer font size, default 16, and shows it in the summary as, for example, "16sp".
 * The constructor installs a change listener that hands each proposed value to updatePreviewSize
 * and always accepts it. updatePreviewSize resizes the summary text through the stored view holder
 * when that holder is non-null. onSetInitialValue loads the stored size, falling back to the XML
 * default and then to 16.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class FontSizePreference extends DialogPreference {
    private PreferenceViewHolder holder;

    public FontSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);

        // Handler for the preference
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast expects an Integer; a value of any other type throws ClassCastException
                // here.
                int fontSize = (Integer) newValue;
                updatePreviewSize(fontSize);
                return true;
            }
        });
    }

    private void updatePreviewSize(int fontSize) {
        if (holder != null) {
            // Make your adjustment for preview in the Settings screen
            TextView summary = (TextView) holder.findViewById(android.R.id.summary);
            if (summary != null) {
                // The size is set in scaled pixels, so a value such as 16 also follows the system
                // font scale.
                summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            TextView title = (TextView) holder.findViewById(android.R.id.title);
        }
    }

    public int getFontSize() {
        return getPersistedInt(16);
    }

    public void setFontSize(int fontSize) {
        persistInt(fontSize);
        // The summary is the number followed by "sp", so 20 gives "20sp". Neither persistInt nor
        // setSummary calls the change listener, so the preview size is not changed here.
        setSummary(fontSize + "sp");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns 16 when the android:defaultValue attribute at this index has no value.
        return a.getInt(index, 16);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored size wins over the XML default, with 16 as the fallback.
        setFontSize(getPersistedInt(defaultValue == null ? 16 : (int) defaultValue));
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        return super.getPersistedInt(defaultReturnValue);
    }

}
