/*
 * Drives ActivityHelp through its question list, its select-all and deselect-all buttons and its
 * suggestions button, checking how rows expand and which mail intent is sent.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bible.ItemListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelpTest {
    @Test
    public void showsQuestionsExpandsThemAndMailsSuggestions() {
        ActivityHelp activity = Robolectric.setupActivity(ActivityHelp.class);
        ListView list = activity.findViewById(R.id.active_versions_list);
        // The list starts with eight questions.
        assertEquals(8, list.getAdapter().getCount());

        activity.findViewById(R.id.button_select_all).performClick();
        ItemListAdapter adapter = (ItemListAdapter) list.getAdapter();
        // Rows are fetched from the adapter after each button so they show the new checked state.
        // Select-all leaves the first row's body visible.
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandableItemBody).getVisibility());
        activity.findViewById(R.id.button_de_select_all).performClick();
        // Passing the old row as convertView tests recycling, which must collapse the body again.
        row = adapter.getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.expandableItemBody).getVisibility());
        // The recycled row's title leaves the checked blue.
        assertNotEquals(activity.getColor(android.R.color.holo_blue_dark),
                ((TextView) row.findViewById(R.id.messageEventDialogTitle)).getCurrentTextColor());

        activity.findViewById(R.id.buttonSubmitEmailSuggestions).performClick();
        // The suggestions button starts a chooser that wraps an rfc822 mail, and the mail's text
        // includes the suggestions body string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.suggestions_email_body)));
    }
}
