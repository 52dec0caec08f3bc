/*
 * Stores one color as an int and shows it as the background of a fixed sample phrase in the
 * preference's summary row. The dialog's content comes from the layout resource set in the
 * constructor. setColor saves the value and redraws the preview once a row is bound.
 * onSetInitialValue loads the stored color, falling back to the XML default and then to
 * rgb(255,187,51).
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.mineto.ace.kjv.R;

public class BackgroundColorPreference extends DialogPreference {

    /**
     * Holds the last color set, but updatePreview overwrites it with the persisted value each time
     * it runs.
     */
    private int color;
    private TextView previewText;

    public BackgroundColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar_background_color);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // Default orange, rgb(255,187,51) = 0xFFFFBB33; the same value is repeated in
        // updatePreview, onGetDefaultValue and onSetInitialValue, so change all of them together.
        color = Color.rgb(255, 187, 51);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // This line is need to retrieve the previewText view
        previewText = (TextView) holder.findViewById(android.R.id.summary);
        // The summary view is null until the row is bound, so a setColor call before binding only
        // saves the color.
        if (previewText != null) {
            previewText.setMaxLines(3);
            updatePreview();
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // Save to SharedPreferences
        persistInt(color);

        if (previewText != null) {
            updatePreview();
        }
    }

    void updatePreview() {
        if (previewText == null) {
            return;
        }
        // Reads storage rather than the field. After setColor the two match, because persistInt
        // runs before the redraw.
        int color1 = getPersistedInt(Color.rgb(255, 187, 51));
        this.color = color1;

        SpannableStringBuilder builder = new SpannableStringBuilder("a lamp unto my feet");
        BackgroundColorSpan span = new BackgroundColorSpan(this.color);
        // Offsets 0 to 19 cover the whole 19-character phrase, so every character gets the
        // background color.
        builder.setSpan(span, 0, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        previewText.setText(builder);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.rgb(255, 187, 51));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored color wins over the XML default, and orange is used when there is no XML
        // default; setColor then saves the loaded value again.
        setColor(getPersistedInt(defaultValue == null ? Color.rgb(255, 187, 51) : (int) defaultValue));
    }

}
