/*
 * Robolectric test of the verse locator. It opens the locator on book key, chapter and verse
 * extras and checks the three spinners. It then adds verses to the quick list stored under
 * "locate_enlist" in the app preferences, removes one, and checks that the search button starts
 * the reader and finishes the locator.
 */
package com.mineto.ace.kjv.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.main.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLocatorTest {
    @Test
    public void aVerseIsKeptInTheQuickListAndOpenedInTheReader() {
        Context app = RuntimeEnvironment.getApplication();
        // The key is a String ("43") while the chapter and verse are int extras; together they
        // must select John 3:16.
        Intent intent = new Intent(app, ActivityLocator.class).putExtra("key", "43").putExtra("chapter", 3).putExtra("subchapter", 16);
        ActivityLocator activity = Robolectric.buildActivity(ActivityLocator.class, intent).setup().get();
        // Runs the looper so that spinner selections posted during setup are applied before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("John", ((Spinner) activity.findViewById(R.id.ntBookSpinner)).getSelectedItem().toString());
        assertEquals("3", ((Spinner) activity.findViewById(R.id.chapterSpinner)).getSelectedItem().toString());
        assertEquals("16", ((Spinner) activity.findViewById(R.id.verseSpinner)).getSelectedItem().toString());

        activity.findViewById(R.id.add_button).performClick();
        ListView list = activity.findViewById(R.id.locaterVerseList);
        assertEquals(1, list.getAdapter().getCount());
        // The stored quick list must contain the entry for the verse just added, written as book
        // key, name and chapter-verse, separated by three spaces.
        assertTrue(app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                .getString("locate_enlist", "").contains("43   John   3-16"));

        // Removing John 3:1 leaves John 3:10 whole in the stored list.
        ((Spinner) activity.findViewById(R.id.verseSpinner)).setSelection(0);
        // Spinner position 0 is verse 1, so this adds John 3:1.
        activity.findViewById(R.id.add_button).performClick();
        ((Spinner) activity.findViewById(R.id.verseSpinner)).setSelection(9);
        // Spinner position 9 is verse 10, so this adds John 3:10.
        activity.findViewById(R.id.add_button).performClick();
        // Selects row 0 and removes it; the stored string afterwards must hold exactly the 3-10
        // and 3-16 entries, each behind a "###" separator.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.remove_button).performClick();
        assertEquals("###43   John   3-10###43   John   3-16", app.getSharedPreferences(app.getString(R.string.pref_file_name),
                Context.MODE_PRIVATE).getString("locate_enlist", ""));
        // Search must start the reader on book "43" and chapter 3, and close the locator.
        activity.findViewById(R.id.search_button).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), reader.getComponent().getClassName());
        assertEquals("43", reader.getStringExtra("key"));
        assertEquals(3, reader.getIntExtra("chapter", 0));
        assertTrue(activity.isFinishing());
    }
}
