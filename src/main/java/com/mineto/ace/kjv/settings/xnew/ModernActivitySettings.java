/*
 * Shows the settings screen. It chooses a theme from the stored font color value, inflates the
 * settings layout, and on first creation places a SettingsFragment in the viewerSetting container.
 */
package com.mineto.ace.kjv.settings.xnew;

import app.bible.ZoomableActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mineto.ace.kjv.R;

// Activity subclass for Settings to support theme change
public class ModernActivitySettings extends ZoomableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        SharedPreferences globalSettings = getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);
        // The value is stored as a string; a missing key reads as "0", which selects
        // BibleOneMediumBlack.
        String pref_font_color_int_value = globalSettings.getString("pref_font_color_int_value", "0");
        // Value	color	Hex
        // 0	Black	#000000
        // 1	White	#FFFFFF
        if (pref_font_color_int_value.equalsIgnoreCase("1")) {
            setTheme(R.style.BibleOneMedium);
        } else {
            setTheme(R.style.BibleOneMediumBlack);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.scripture_read_toolbar_viewer_setting);

        // Skipped on recreation because the fragment manager restores the existing fragment, and a
        // second one would be added on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.viewerSetting, new SettingsFragment()).commit();
        }
    }

}
