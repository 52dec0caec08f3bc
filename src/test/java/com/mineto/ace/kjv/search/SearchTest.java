/*
 * Exercises search under Robolectric by building the verse index through
 * ActivitySearchIndexBuilder, querying BibleVerseDatabase directly, then driving ActivitySearch
 * from its text box and checking the intent it starts. Results pass between the search screens as
 * "book chapter:verse  text" strings in the "search_results" extra, and the tests find rows by
 * that reference prefix. Shared preferences carry state across screens: the flag set once the
 * index exists, the grouping choice and the list of past queries. Background work is awaited by
 * polling the main looper until an activity finishes or a flag appears.
 */
package com.mineto.ace.kjv.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.run.TestDevice;

import app.schedule.ScheduleEntry;
import data.BibleVerseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The application Robolectric creates for the test; preferences and the verse database are
     * opened against it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls for up to two minutes, idling the main looper between 50 ms sleeps so callbacks posted
     * by background work get run, idles once more so work queued by the last step is done, then
     * fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the preference file named by the app's own string resource, so the tests read the same
     * values the activities write.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    /**
     * Types the words and clicks search, then waits until the activity finishes, which these tests
     * take to mean the next screen's intent has been started.
     */
    private ActivitySearch search(String words) throws InterruptedException {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        ((EditText) activity.findViewById(R.id.searchTextBox)).setText(words);
        activity.findViewById(R.id.searchButton).performClick();
        waitFor(activity::isFinishing);
        return activity;
    }

    /**
     * Requiring a space after the reference keeps "43 3:1" from matching a "43 3:16" line; returns
     * null when no line matches, which callers assert against.
     */
    private static String lineOf(List<String> lines, String reference) {
        for (String line : lines) {
            if (line.startsWith(reference + " ")) {
                return line;
            }
        }
        return null;
    }

    private void buildIndex() throws InterruptedException {
        ActivitySearchIndexBuilder builder = Robolectric.buildActivity(ActivitySearchIndexBuilder.class).setup().get();
        waitFor(builder::isFinishing);
    }

    @Test
    public void theIndexHoldsEveryVerseAndTheDatabaseSearchFindsJohn316() throws InterruptedException {
        buildIndex();
        // The builder sets this flag once indexing is done, and the count below expects all 31102
        // verses.
        assertTrue(prefs().getBoolean("index_created_by_n11", false));
        BibleVerseDatabase db = new BibleVerseDatabase(app, "bibleverses", null);
        assertEquals(31102, db.getVerseCount());
        boolean found = false;
        // Arguments are the query and a first and last book number; each hit's title holds the
        // book and its hour and minute the chapter and verse, so John 3:16 is title "43", hour 3,
        // minute 16.
        for (Object o : db.search("everlasting* life* ", 1, 66)) {
            ScheduleEntry e = (ScheduleEntry) o;
            found |= e.getTitle().equals("43") && e.getHour() == 3 && e.getMinute() == 16;
        }
        assertTrue(found);
        // Limiting the range to books 1 to 39 must keep every hit's book number at or below 39.
        for (Object o : db.search("everlasting* life* ", 1, 39)) {
            assertTrue(Integer.parseInt(((ScheduleEntry) o).getTitle()) <= 39);
        }
        // A trailing star matches word prefixes and a quoted word only the whole word, so the
        // prefix count can never be below the whole-word count, and the whole word must appear at
        // least once.
        int prefix = db.search("begotten* ", 1, 66).size();
        int whole = db.search("\"begotten\"", 1, 66).size();
        assertTrue(prefix >= whole && whole > 0);
        assertTrue(db.search("john* ", 43, 43).size() < 30);
        db.close();

        // Grouping is left at its default here, so results open the grouped screen, and the query
        // is stored in the search cache.
        ActivitySearch activity = search("everlasting life");
        Intent grouped = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupedSearchActivity.class.getName(), grouped.getComponent().getClassName());
        List<String> lines = grouped.getStringArrayListExtra("search_results");
        assertNotNull(lineOf(lines, "43 3:16"));
        assertTrue(prefs().getString("search_cache_list", "").contains("everlasting life"));

        // A star before a word keeps the two words apart.
        Intent starred = shadowOf(search("everlasting *life")).getNextStartedActivity();
        assertNotNull(lineOf(starred.getStringArrayListExtra("search_results"), "43 3:16"));
    }

    @Test
    public void closingTheBuilderEarlyStillLeavesTheWholeIndex() throws InterruptedException {
        ActivityController<ActivitySearchIndexBuilder> builder = Robolectric.buildActivity(ActivitySearchIndexBuilder.class).setup();
        // Closes the builder right after setup and tears the activity down, then waits on the flag
        // alone, showing that indexing runs past the activity and still writes every verse.
        builder.get().findViewById(R.id.close_button).performClick();
        builder.pause().stop().destroy();
        waitFor(() -> prefs().getBoolean("index_created_by_n11", false));
        assertEquals(31102, new BibleVerseDatabase(app, "bibleverses", null).getVerseCount());
    }

    @Test
    public void withoutTheIndexTheAssetScanFindsTheFirstVerseOfABook() throws InterruptedException {
        // No index is built in this test, so search falls back to scanning the assets; with
        // grouping off, results open the flat list, which also carries one book key per line.
        prefs().edit().putBoolean("show_search_result_grouping", false).apply();
        ActivitySearch activity = search("In the beginning");
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySearchResultList.class.getName(), list.getComponent().getClassName());
        assertNotNull(lineOf(list.getStringArrayListExtra("search_results"), "1 1:1"));
        assertNotNull(lineOf(list.getStringArrayListExtra("search_results"), "43 1:1"));
        assertTrue(list.getIntegerArrayListExtra("SEARCH_RESULT_KEYS").contains(43));
    }

    @Test
    public void shortQueriesAreRefused() {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        // Covers a query of two letters, one of words no longer than two letters, and one of stars
        // only; each must bring the empty-input toast and leave the button enabled for another
        // try.
        for (String words : new String[]{"ab", "a it", "**"}) {
            ((EditText) activity.findViewById(R.id.searchTextBox)).setText(words);
            activity.findViewById(R.id.searchButton).performClick();
            assertEquals(activity.getString(R.string.KJV_SEARCH_EMPTY_INPUT), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.searchButton).isEnabled());
        }
    }

    @Test
    public void theGroupedListGoesToTheReaderAndSwitchesToTheFlatList() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("40 19:29  And every one that hath forsaken houses, or brethren, shall inherit everlasting life.");
        lines.add("43 3:16  For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.");
        Intent intent = new Intent(app, GroupedSearchActivity.class).putStringArrayListExtra("search_results", lines)
                .putExtra("search_target", "everlasting life");
        GroupedSearchActivity activity = Robolectric.buildActivity(GroupedSearchActivity.class, intent).setup().get();
        // The title counts the result lines passed in the extra.
        assertEquals("2 results", activity.getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.grouped_results);
        // The recycler only binds view holders after it is measured and laid out, so the lookup
        // below needs a size.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        // With a header before each book's verses, rows are 0 header, 1 the Matthew verse, 2
        // header, 3 John 3:16, so position 3 belongs to the header at 2.
        assertTrue(activity.isHeader(0));
        assertEquals(2, activity.getHeaderPosition(3));
        // Clicking a verse row starts the support action mode; its menu is reached by reflection
        // because the activity exposes no handle to it.
        recycler.findViewHolderForAdapterPosition(3).itemView.performClick();
        Menu mode = TestDevice.actionModeMenu(activity);
        ((MenuBuilder) mode).performItemAction(mode.findItem(R.id.menu_show_in_question_view), 0);
        TestDevice.assertOpensReader(shadowOf(activity).getNextStartedActivity(), "43", 3, 16);

        GroupedSearchActivity second = Robolectric.buildActivity(GroupedSearchActivity.class, intent).setup().get();
        // Switching off grouping from the menu saves false and reopens the same lines as the flat
        // list, with one book key per line.
        shadowOf(second).clickMenuItem(R.id.menu_grouping);
        Intent flat = shadowOf(second).getNextStartedActivity();
        assertEquals(ActivitySearchResultList.class.getName(), flat.getComponent().getClassName());
        assertEquals(2, flat.getIntegerArrayListExtra("SEARCH_RESULT_KEYS").size());
        assertFalse(prefs().getBoolean("show_search_result_grouping", true));
    }

    @Test
    public void aFlatRowGoesToTheReader() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("43 3:16  For God so loved the world, that he gave his only begotten Son.");
        ArrayList<Integer> keys = new ArrayList<>();
        keys.add(43);
        Intent intent = new Intent(app, ActivitySearchResultList.class).putStringArrayListExtra("search_results", lines)
                .putIntegerArrayListExtra("SEARCH_RESULT_KEYS", keys).putExtra("search_target", "loved");
        ActivitySearchResultList activity = Robolectric.buildActivity(ActivitySearchResultList.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        SearchListAdapter adapter = (SearchListAdapter) list.getAdapter();
        // Fast-scroll sections are book names built from the result lines, here one for book 43.
        assertEquals("[John]", java.util.Arrays.toString(adapter.getSections()));
        // Clicking the row starts the action mode, whose menu item opens the reader at the row's
        // reference.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Menu mode = TestDevice.actionModeMenu(activity);
        ((MenuBuilder) mode).performItemAction(mode.findItem(R.id.menu_show_in_question_view), 0);
        TestDevice.assertOpensReader(shadowOf(activity).getNextStartedActivity(), "43", 3, 16);

        // New results replace the old books in the fast-scroll index.
        adapter.setItems(new ArrayList<>(java.util.Collections.singletonList("1 1:1  In the beginning God created the heaven and the earth.")));
        assertEquals("[Genesis]", java.util.Arrays.toString(adapter.getSections()));
    }
}
