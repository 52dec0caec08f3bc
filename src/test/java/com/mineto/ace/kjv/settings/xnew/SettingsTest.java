/*
 * Tests the settings screen under Robolectric: each test builds the settings activity, opens a
 * preference's dialog or list the way a tap would, confirms it, and then checks the stored value
 * in the preference file and, for some keys, the screens that read it. The helpers are meant to be
 * used in order: settings() gives the fragment, open() shows one dialog and returns it, and ok()
 * presses its positive button and drains the main looper so the save has run before prefs() is
 * read.
 */
package com.mineto.ace.kjv.settings.xnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.ActivityHelp;
import com.mineto.ace.kjv.R;

import app.bible.BibleContentAdapter;
import app.settings.fragment.BackgroundDarknessFragment;
import app.settings.fragment.TtsPitchFragment;
import app.settings.fragment.TtsSpeechRateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the same named preference file that the settings screen writes. The test asserts
     * against this file, not against the preference objects.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    /**
     * Runs the activity through its full lifecycle and then idles the main looper so that queued
     * fragment transactions finish. The cast fails if the fragment in R.id.viewerSetting is of
     * another type.
     */
    private SettingsFragment settings() {
        ModernActivitySettings activity = Robolectric.buildActivity(ModernActivitySettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.viewerSetting);
    }

    /** Opens the preference's dialog the way a tap does and returns its fragment. */
    private static PreferenceDialogFragmentCompat open(SettingsFragment fragment, String key) {
        // Pending transactions are executed and the looper is idled so that the dialog fragment is
        // attached and its dialog is built before the search below.
        fragment.onDisplayPreferenceDialog(fragment.findPreference(key));
        fragment.getParentFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first preference dialog fragment found in the parent manager. If none is
        // there, an AssertionError names the key, so the test fails at this point rather than
        // later on a null.
        for (androidx.fragment.app.Fragment f : fragment.getParentFragmentManager().getFragments()) {
            if (f instanceof PreferenceDialogFragmentCompat) {
                return (PreferenceDialogFragmentCompat) f;
            }
        }
        throw new AssertionError("no dialog for " + key);
    }

    private static void ok(PreferenceDialogFragmentCompat dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's save and dismiss callbacks run before the caller reads the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesShowTheValuesInUse() {
        // A fresh Robolectric preference store holds no saved values, so these summaries reflect
        // the values in use when nothing has been chosen.
        SettingsFragment fragment = settings();
        assertEquals("Black text on white", fragment.findPreference("pref_font_color_int_value").getSummary().toString());
        assertEquals("999", fragment.findPreference("pref_max_search_results").getSummary().toString());
        assertEquals("22sp", fragment.findPreference("listTextSize").getSummary().toString());
        assertEquals("Current rate: 0.9", fragment.findPreference("pref_tts_speech_rate").getSummary().toString());
        // All three keys are expected to show the same summary text.
        for (String colour : new String[]{"pref_selected_background_color", "n11_pref_search_result_color", "pref_background_darkness"}) {
            assertEquals("a lamp unto my feet", fragment.findPreference(colour).getSummary().toString());
        }
    }

    @Test
    public void theNightColourGivesTheNextScreenTheDarkTheme() {
        SettingsFragment fragment = settings();
        // This preference shows a plain list dialog and not a preference dialog fragment, so it is
        // reached through ShadowDialog and not through open().
        fragment.findPreference("pref_font_color_int_value").performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        // Clicking the second row, at position 1, is expected to store the string "1".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("1", prefs().getString("pref_font_color_int_value", "0"));
        // A newly built help activity reads the saved value at startup and is expected to end up
        // with this theme.
        assertEquals(R.style.BibleOneMedium, Robolectric.buildActivity(ActivityHelp.class).setup().get().themeResId);
    }

    @Test
    public void sizeAndTimeDialogsSaveUnderTheKeysTheReadersUse() {
        SettingsFragment fragment = settings();
        PreferenceDialogFragmentCompat size = open(fragment, "listTextSize");
        ((SeekBar) size.getDialog().findViewById(R.id.seek_bar)).setProgress(20);
        ok(size);
        assertEquals(30, prefs().getInt("listTextSize", 0));
        // The reader's adapter reads the same key, so the saved size reaches the reading screen.
        assertEquals(30, new BibleContentAdapter(Robolectric.buildActivity(ActivityHelp.class).setup().get()).getTextSize());

        PreferenceDialogFragmentCompat widget = open(fragment, "app_widget_text_size");
        ((SeekBar) widget.getDialog().findViewById(R.id.seek_bar)).setProgress(8);
        ok(widget);
        assertEquals(18, prefs().getInt("app_widget_text_size", 0));

        PreferenceDialogFragmentCompat time = open(fragment, "pref_auto_start_time");
        TimePicker picker = time.getDialog().findViewById(R.id.time_picker);
        picker.setHour(6);
        picker.setMinute(45);
        ok(time);
        // The time is stored as two separate integer keys and not under the preference's own key.
        // The summary pads single-digit hours, giving "06:45".
        assertEquals(6, prefs().getInt("auto_start_hour", 0));
        assertEquals(45, prefs().getInt("auto_start_minute", 0));
        assertEquals("06:45", fragment.findPreference("pref_auto_start_time").getSummary().toString());
    }

    @Test
    public void speechAndColourDialogsSave() {
        SettingsFragment fragment = settings();
        TtsSpeechRateFragment rate = (TtsSpeechRateFragment) open(fragment, "pref_tts_speech_rate");
        // The seek bar listener is called directly with fromUser set to true. Progress 15 is
        // expected to become a rate of 1.5, and the 0.01 tolerance allows for float rounding.
        rate.onProgressChanged(rate.getDialog().findViewById(R.id.dialog_seekbar), 15, true);
        ok(rate);
        assertEquals(1.5f, prefs().getFloat("pref_tts_speech_rate", 0), 0.01f);

        TtsPitchFragment pitch = (TtsPitchFragment) open(fragment, "pref_tts_pitch");
        pitch.onProgressChanged(pitch.getDialog().findViewById(R.id.dialog_seekbar), 12, true);
        ok(pitch);
        // Pitch uses the same tenths scale: progress 12 is expected to be saved as 1.2.
        assertEquals(1.2f, prefs().getFloat("pref_tts_pitch", 0), 0.01f);

        BackgroundDarknessFragment darkness = (BackgroundDarknessFragment) open(fragment, "pref_background_darkness");
        darkness.onProgressChanged(darkness.getDialog().findViewById(R.id.dialog_seekbar), 40, true);
        // This dialog holds two seek bars, and each value is saved unchanged under its own key.
        darkness.onProgressChanged(darkness.getDialog().findViewById(R.id.text_brightness_seekbar), 85, true);
        ok(darkness);
        assertEquals(40, prefs().getInt("pref_background_darkness", 0));
        assertEquals(85, prefs().getInt("pref_text_brightness", 0));

        PreferenceDialogFragmentCompat background = open(fragment, "pref_selected_background_color");
        background.getDialog().findViewById(R.id.bg_sea_green).performClick();
        ok(background);
        // Colours are stored as ARGB ints, and the FF alpha byte marks them as fully opaque.
        assertEquals(0xFF2E8B57, prefs().getInt("pref_selected_background_color", 0));

        PreferenceDialogFragmentCompat hits = open(fragment, "n11_pref_search_result_color");
        hits.getDialog().findViewById(R.id.dark_green).performClick();
        ok(hits);
        assertEquals(0xFF006400, prefs().getInt("n11_pref_search_result_color", 0));

        PreferenceDialogFragmentCompat family = open(fragment, "pref_font_family");
        ListView families = family.getDialog().findViewById(R.id.font_family_list);
        int lora = -1;
        // Searches the list for the font by name and keeps the last matching position.
        for (int i = 0; i < families.getAdapter().getCount(); i++) {
            if ("Lora".equals(families.getAdapter().getItem(i))) {
                lora = i;
            }
        }
        // A null view is passed because only the position and id are needed to select the font.
        families.performItemClick(null, lora, lora);
        ok(family);
        assertEquals("Lora", prefs().getString("pref_font_family", ""));
    }

    @Test
    public void outOfRangeListSizesAreRefused() {
        SettingsFragment fragment = settings();
        Preference results = fragment.findPreference("pref_max_search_results");
        // A value of 99 is below the range, so it is refused and a toast is shown. A non-numeric
        // value is also refused, while 1000 is accepted, which makes the upper bound inclusive.
        assertFalse(results.callChangeListener("99"));
        assertEquals("Value must be between 100 and 1000", ShadowToast.getTextOfLatestToast());
        assertFalse(results.callChangeListener("many"));
        assertTrue(results.callChangeListener("1000"));
        EditTextPreference quick = fragment.findPreference("pref_max_quick_locator_list");
        // For the quick locator, 1 and 50 are both refused and 20 is accepted.
        assertFalse(quick.callChangeListener("1"));
        assertFalse(quick.callChangeListener("50"));
        assertTrue(quick.callChangeListener("20"));
    }
}
