/*
 * Shows the settings screen from an XML resource, keeps preference summaries in line with stored
 * values, and sends custom preference types to their own dialog fragments. onCreatePreferences
 * first names the SharedPreferences file and inflates the screen. It then fills summaries by
 * walking the preference tree and attaches range checks to two numeric text fields. While the
 * fragment is resumed, onSharedPreferenceChanged handles each saved change. It skips the
 * search-results key, rebuilds the font color preview and recreates the activity for the font
 * color key, and otherwise refreshes the changed preference's summary through updateSummary.
 * onDisplayPreferenceDialog picks a dialog fragment by preference type and falls back to the
 * library dialog for any other type.
 */
package com.mineto.ace.kjv.settings.xnew;

import app.bible.LabelUtils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.mineto.ace.kjv.R;

import app.settings.fragment.BackgroundColorFragment;
import app.settings.fragment.BackgroundDarknessFragment;
import app.settings.fragment.FontFamilyFragment;
import app.settings.fragment.FontSizeFragment;
import app.settings.fragment.FontSizeForAppWidgetFragment;
import app.settings.fragment.SearchResultColorFragment;
import app.settings.fragment.TtsPitchFragment;
import app.settings.fragment.TtsSpeechRateFragment;
import app.settings.fragment.TimePickerFragment;

import java.util.Objects;

/**
 * Preference screen whose summaries track saved values; it listens to shared preference changes
 * only between onResume and onPause, so no callback arrives while the fragment is paused.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Ensures all preferences (even nested) show their summaries */
    private void updateSummariesRecursive(Preference preference) {
        // Groups are walked depth first, child by child; only leaves reach updateSummary, so a
        // group's own summary is never set here.
        if (preference instanceof PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                updateSummariesRecursive(group.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    private void updateSummary(Preference p) {
        // Branches are tested in order and only the first matching type is handled; a preference
        // of none of these types, or null, keeps its summary unchanged.
        if (p instanceof BackgroundDarknessPreference pref) {
            int progress = pref.getDarkness();
            int intensity = pref.getBrightness();

            LabelUtils.invertedGrayFromPercent(progress);
            LabelUtils.grayFromPercent(intensity);

        } else if (p instanceof FontSizePreference pref) {
            // With nothing stored the summary reads 16sp; the summary is written only while it is
            // still null, so one set in XML or by an earlier call stays as it was.
            int defaultValue = 16; // fallback if nothing saved
            int progress = pref.getPersistedInt(defaultValue);

            if (pref.getSummary() == null) {
                p.setSummary(progress + "sp");
            }
        } else if (p instanceof FontSizeForAppWidgetPreference pref) {
            // Same rule as the font size branch, giving for example 16sp (Widget) when nothing is
            // stored.
            int defaultValue = 16; // fallback if nothing saved
            int progress = pref.getPersistedInt(defaultValue);

            if (pref.getSummary() == null) {
                p.setSummary(progress + "sp (Widget)");
            }
        } else if (p instanceof ListPreference pref) {
            // getEntry gives the display label of the stored value, not the value itself, and null
            // when the stored value matches no entry.
            p.setSummary(pref.getEntry());
        } else if (p instanceof FontSizeSeekBarPreference pref) {
            pref.getValue();

            if (pref.getSummary() == null) {
                p.setSummary(pref.getValue() + "sp");
            }
        } else if (p instanceof EditTextPreference pref) {
            // Shows the stored text exactly as entered.
            p.setSummary(pref.getText());
        }
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass pause; requireNonNull throws NullPointerException
        // instead of skipping if the manager has no SharedPreferences.
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers after the superclass resume, pairing with the unregister in onPause so the
        // listener is never added twice.
        super.onResume();
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, String rootKey) {
        // Must run before setPreferencesFromResource so the inflated preferences read and write
        // the SharedPreferences file named by this string resource rather than the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.settings_tab_text));
        setPreferencesFromResource(R.xml.prefs_24913, rootKey);

        // Initialize summaries
        PreferenceGroup root = this.getPreferenceScreen();
        // Starts at the screen's children, so the screen itself gets no summary; each child is
        // passed to updateSummariesRecursive.
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            updateSummariesRecursive(root.getPreference(i));
        }

        EditTextPreference pref = findPreference("pref_max_search_results");
        if (pref != null) {
            // Returning false leaves the stored value and summary unchanged. Example: 50 fails the
            // range and is rejected with a toast; 250 passes, sets the summary to 250 and is
            // saved; a non-numeric or empty entry throws NumberFormatException and is rejected.
            // Bounds are inclusive, so 100 and 1000 are accepted.
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // The cast relies on EditTextPreference passing its new value as a String.
                    int value = Integer.parseInt((String) newValue);
                    if (value < 100 || value > 1000) {
                        Toast.makeText(
                                        this.getContext(),
                                        "Value must be between 100 and 1000",
                                        Toast.LENGTH_SHORT)
                                .show();
                        return false; // reject change
                    }
                    preference.setSummary(newValue.toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this.getContext(), "Please enter a valid number", Toast.LENGTH_SHORT)
                            .show();
                    return false; // reject change
                }
                return true; // accept new value
            });
        }

        EditTextPreference pref1 = findPreference("pref_max_quick_locator_list");
        if (pref1 != null) {
            // Same checks as the search-results field, with inclusive bounds 3 and 20: 2 and 21
            // are rejected, while 3 and 20 are accepted.
            pref1.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt((String) newValue);
                    if (value < 3 || value > 20) {
                        Toast.makeText(
                                        this.getContext(),
                                        "Value must be between 3 and 20",
                                        Toast.LENGTH_SHORT)
                                .show();
                        return false; // reject change
                    }
                    preference.setSummary(newValue.toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this.getContext(), "Please enter a valid number", Toast.LENGTH_SHORT)
                            .show();
                    return false; // reject change
                }
                return true; // accept new value
            });
        }


        // Looks up the same key as pref1, so this listener takes its place on that preference with
        // the same 3 to 20 range.
        EditTextPreference pref2 = findPreference("pref_max_quick_locator_list");
        if (pref2 != null) {
            pref2.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt((String) newValue);
                    if (value < 3 || value > 20) {
                        Toast.makeText(
                                        this.getContext(),
                                        "Value must be between 3 and 20",
                                        Toast.LENGTH_SHORT)
                                .show();
                        return false; // reject change
                    }
                    preference.setSummary(newValue.toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this.getContext(), "Please enter a valid number", Toast.LENGTH_SHORT)
                            .show();
                    return false; // reject change
                }
                return true; // accept new value
            });
        }
    }

    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference) {
        // Each custom type opens its own dialog fragment built from the preference key, with this
        // fragment as its target. The return after show keeps super from also opening the default
        // dialog, and types not listed here reach super.onDisplayPreferenceDialog.
        if (preference instanceof BackgroundColorPreference) {
            BackgroundColorFragment dialogFragment =
                    BackgroundColorFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return;
        } else if (preference instanceof SearchResultColorPreference) {
            SearchResultColorFragment dialogFragment =
                    SearchResultColorFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return;
        } else if (preference instanceof BackgroundDarknessPreference) {
            BackgroundDarknessFragment dialogFragment =
                    BackgroundDarknessFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return;
        } else if (preference instanceof FontFamilyPreference) {
            FontFamilyFragment dialogFragment =
                    FontFamilyFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "FontFamilyDialog");
            return;
        } else if (preference instanceof FontSizeForAppWidgetPreference) {
            FontSizeForAppWidgetFragment dialogFragment =
                    FontSizeForAppWidgetFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "FontSizeForAppWidgetDialog");
            return;
        } else if (preference instanceof FontSizePreference) {
            FontSizeFragment dialogFragment =
                    FontSizeFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "FontSizeDialog");
            return;
        } else if (preference instanceof TTSSpeechRatePreference) {
            TtsSpeechRateFragment dialogFragment =
                    TtsSpeechRateFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "TTSSpeechRateDialog");
            return;
        } else if (preference instanceof TTSPitchPreference) {
            TtsPitchFragment dialogFragment =
                    TtsPitchFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "TTSPitchDialog");
            return;
        } else if (preference instanceof TimePickerPreference) {
            TimePickerFragment dialogFragment =
                    TimePickerFragment.newInstance(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(), "TimePickerDialog");
            return;
        }

        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // This key's change listener has already set its summary before accepting the value, so
        // the generic refresh below is skipped.
        if(key.equalsIgnoreCase("pref_max_search_results")) {
            return;
        }

        if (key.equalsIgnoreCase("pref_font_color_int_value")) {
            // The value is stored as a string; "0", which is also the fallback when nothing is
            // stored, selects black text on white, and any other value selects white text on
            // black.
            String value = sharedPreferences.getString(key, "0");
            PreferenceDialogFontColor fontColorPreference = (PreferenceDialogFontColor) findPreference(key);
            TextView previewView = fontColorPreference.previewView;

            if (value.equalsIgnoreCase("0")) {
                previewView.setBackgroundColor(Color.WHITE);
                previewView.setTextColor(Color.BLACK);
            } else {
                previewView.setBackgroundColor(Color.BLACK);
                previewView.setTextColor(Color.WHITE);
            }

            previewView.invalidate();
            // Recreating the activity rebuilds the screen with the new font color; the return then
            // skips the summary refresh for this key.
            requireActivity().recreate();
            return;
        }
        // For a key with no preference on this screen, findPreference returns null, which matches
        // no branch in updateSummary.
        Preference pref = findPreference(key);
        // Both branches pass the same preference to updateSummary, which chooses its branch by
        // runtime type.
        if (pref instanceof FontSizeSeekBarPreference) {
            updateSummary((FontSizeSeekBarPreference) pref);
        } else {
            updateSummary(findPreference(key));
        }
    }
}
