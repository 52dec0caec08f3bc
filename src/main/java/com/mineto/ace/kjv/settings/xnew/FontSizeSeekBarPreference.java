package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

// 1. seek bar view
// 2. summary view can change font size
public class FontSizeSeekBarPreference extends SeekBarPreference {
    private PreferenceViewHolder holder;

    /**
     * Seek bar font-size preference whose summary is drawn at the selected size as a live preview.
     */
    public FontSizeSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Handler for the preference
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int fontSize = (Integer) newValue;
                updatePreviewSize(fontSize);
                return true;
            }
        });
        // Range 8..90sp, default 16sp
        setMin(8);
        setMax(90);
        setDefaultValue(16);
        // Reports value changes while the thumb is dragged, so the preview text resizes live.
        setUpdatesContinuously(true);

        setSummaryProvider(new Preference.SummaryProvider<SeekBarPreference>() {
            @Override
            public CharSequence provideSummary(SeekBarPreference preference) {
                return formatSummary(preference);
            }

            public CharSequence formatSummary(SeekBarPreference preference) {
                // Summary shows the current value, for example "24sp".
                return preference.getValue() + "sp";
            }
        });
    }

    private void updatePreviewSize(int fontSize) {
        if (getHolder() != null) {
            // Make your adjustment for preview in the Settings screen
            TextView summary = (TextView) getHolder().findViewById(android.R.id.summary);
            if (summary != null) {
                summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            TextView title = (TextView) getHolder().findViewById(android.R.id.title);
        }
    }

    // Clamp the value to 8..90
    @Override
    public void setValue(int value) {
        // Values outside the range are pulled to the nearest bound, e.g. 120 becomes 90 and 3
        // becomes 8.
        super.setValue(Math.max(8, Math.min(value, 90)));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // we need to remember this holder for each instance of our Preference
        setHolder(holder);
        // apply the current value to the summary text size
        updatePreviewSize(getValue());
    }

    public PreferenceViewHolder getHolder() {
        return holder;
    }

    public void setHolder(PreferenceViewHolder holder) {
        this.holder = holder;
    }

    // Add custom validation logic
    @Override
    protected boolean persistInt(int value) {
        // The listener runs before the value is written, so the preview updates on every persist;
        // returning false from it blocks the write.
        if (callChangeListener(value)) {
            return super.persistInt(value);
        }
        return false;
    }

}
