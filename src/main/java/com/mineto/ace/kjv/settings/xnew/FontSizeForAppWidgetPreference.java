/*
 * Persists an integer font size, default 16, and shows it in the summary with a widget label. A
 * stored size wins over the XML default. The getPersistedInt override only calls through to the
 * superclass.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class FontSizeForAppWidgetPreference extends DialogPreference {

    public FontSizeForAppWidgetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
    }

    public int getFontSize() {
        return getPersistedInt(16);
    }

    public void setFontSize(int fontSize) {
        // Saves the size first, then writes the summary as the number plus "sp(Widget)", so 18
        // gives "18sp(Widget)".
        persistInt(fontSize);
        setSummary(fontSize+ "sp(Widget)");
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
