/*
 * Persists one text color as an int, default #0099cc. It previews the color on the last two words
 * of a fixed sample phrase in the summary. onBindViewHolder captures the summary view and draws
 * the preview right away, and setColor saves the value and redraws once that view exists.
 * updatePreview always reads the color from storage, not from the field.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.mineto.ace.kjv.R;

public class SearchResultColorPreference extends DialogPreference {

    public SearchResultColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar_search_result_color);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // "#0099cc" parses to opaque 0xFF0099CC. The same literal appears in updatePreview,
        // onGetDefaultValue and onSetInitialValue.
        color = Color.parseColor("#0099cc");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // This line is need to retrieve the previewText view
        this.previewText = (TextView) holder.findViewById(android.R.id.summary);

        if (previewText != null) {
            previewText.setMaxLines(3);
            updatePreview();
        }
    }

    /**
     * Fields are in scope for the whole class, so declaring this one after the methods that use it
     * changes nothing.
     */
    private int color;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;

        // Save to SharedPreferences
        persistInt(color);

        // Before the row is bound, the color is only saved.
        if (previewText != null) {
            updatePreview();
        }
    }

    private TextView previewText;

    void updatePreview() {
        if (previewText == null) {
            return;
        }
        // get saved color
        int color = getPersistedInt(Color.parseColor("#0099cc"));

        SpannableStringBuilder spannable = new SpannableStringBuilder("a lamp unto my feet");
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        // Offsets 12 to 19 cover "my feet", so only those words take the color and "a lamp unto "
        // keeps the default text color.
        spannable.setSpan(span, 12, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        previewText.setText(spannable);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default int value must be the same as setColor call in the method constructor above.
        Log.d("onGetDefaultValue","SearchResultColorPreference onGetDefaultValue: index = " + index);
        return a.getInt(index, Color.parseColor("#0099cc"));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The default int value must be the same as setColor call in the method constructor above.
        Log.d("onSetInitialValue","SearchResultColorPreference onSetInitialValue: defaultValue = " + defaultValue);
        // The color comes from a stored value, or #0099cc when none is stored, and setColor saves
        // it again.
        setColor(getPersistedInt(Color.parseColor("#0099cc")));
    }

}
