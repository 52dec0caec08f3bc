/*
 * Keeps a font family name as a persisted string, read as "System Default" when nothing is stored.
 * Setting a name saves it and also shows it as the row's summary.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class FontFamilyPreference extends DialogPreference {

    public FontFamilyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
    }

    public String getFontFamily() {
        return getPersistedString("System Default");
    }

    public void setFontFamily(String fontFamily) {
        persistString(fontFamily);
        setSummary(fontFamily);
    }

}
