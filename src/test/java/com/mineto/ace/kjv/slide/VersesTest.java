/*
 * Drives the reading screens under Robolectric: the verse-per-page slide reader, navigation to a
 * book and chapter, reading aloud, saving favourites, the bookmark adder and bookmark list, the
 * favourites list with paging and filtering, and drawing and sharing a verse image. The slide
 * reader fills its pager only after setup returns, so slide() waits on waitFor() until the adapter
 * is present. page() then reads the verse string behind the pager's current position. Results that
 * arrive later are polled through waitFor(), which idles the main looper between checks.
 */
package com.mineto.ace.kjv.slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.bookmark.ActivityBookMarkAdder;
import com.mineto.ace.kjv.bookmark.ActivityBookMarkList;
import com.mineto.ace.kjv.favorite.ActivityFavorite;
import com.mineto.ace.kjv.run.TestDevice;
import com.mineto.ace.kjv.share.VerseImageActivity;

import bible.favorites.FavoritesDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VersesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The speech engine is created at most once per test instance, and JUnit 4 makes a new
     * instance for each test. It is kept so that shadowOf(tts) can report what was spoken.
     */
    private TextToSpeech tts;

    /**
     * Polls for up to 30 seconds, idling the main looper and sleeping 20 ms between checks so that
     * work posted from other threads can land. The final assertion fails the test if the condition
     * never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private ScreenSlidePagerActivity slide(Intent intent) throws InterruptedException {
        if (tts == null) {
            // The speech engine is created before the activity is built.
            tts = TestDevice.speechEngine(app);
        }
        ScreenSlidePagerActivity activity = Robolectric.buildActivity(ScreenSlidePagerActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        return activity;
    }

    private static String page(ScreenSlidePagerActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Each page holds one verse string that begins with "chapter:verse ".
        return activity.verses[pager.getCurrentItem()];
    }

    @Test
    public void theSlideViewShowsAVerseAPageAndJumpsToABookChapter() throws InterruptedException {
        // With no bookKey extra the reader opens Genesis, showing verse 1:1 on the first page.
        ScreenSlidePagerActivity activity = slide(new Intent(app, ScreenSlidePagerActivity.class));
        assertEquals("Genesis", activity.getSupportActionBar().getTitle().toString());
        assertTrue(page(activity).startsWith("1:1 In the beginning"));
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        assertTrue(page(activity).startsWith("1:2 "));

        shadowOf(activity).clickMenuItem(R.id.action_navigate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) TestDevice.find(dialog.getWindow().getDecorView(), EditText.class)).setText("Genesis 3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Navigation does not change the open reader. It starts a new one with a two-digit book
        // key, and that intent is fed back through slide() to check that the page shows chapter 3.
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals("01", jump.getStringExtra("bookKey"));
        assertTrue(page(slide(jump)).startsWith("3:1 "));
    }

    @Test
    public void readAloudSpeaksThePageAndAFavoriteIsSavedUnderThePaddedKey() throws InterruptedException {
        // Book key "43" opens John. The index is found by matching the exact verse string,
        // including its two trailing spaces, so a text mismatch gives an index of -1.
        ScreenSlidePagerActivity activity = slide(new Intent(app, ScreenSlidePagerActivity.class).putExtra("bookKey", "43"));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(java.util.Arrays.asList(activity.verses).indexOf(
                "3:16 For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.  "));
        shadowOf(activity).clickMenuItem(R.id.action_tts_toggle);
        // The spoken text drops the "3:16 " prefix shown on the page.
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("For God so loved the world"));

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        FavoritesDbHelper favorites = new FavoritesDbHelper(app);
        assertTrue(favorites.hasFavorite("43", "3", "16"));
        // The formatted entry puts the book name and reference first and has no trailing spaces.
        assertEquals("John 3:16 For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.",
                favorites.listAllFormatted().get(0));
    }

    @Test
    public void aBookmarkWithANoteIsListedAndOpensInTheReader() throws InterruptedException {
        ScreenSlidePagerActivity slide = slide(new Intent(app, ScreenSlidePagerActivity.class));
        // The bookmark action does not save at once. It starts the adder activity, which is built
        // here from that same intent.
        shadowOf(slide).clickMenuItem(R.id.action_bookmark);
        Intent add = shadowOf(slide).getNextStartedActivity();
        assertEquals(ActivityBookMarkAdder.class.getName(), add.getComponent().getClassName());
        ActivityBookMarkAdder adder = Robolectric.buildActivity(ActivityBookMarkAdder.class, add).setup().get();
        ((EditText) adder.findViewById(R.id.bookmark_note)).setText("creation");
        adder.findViewById(R.id.bookmark_save).performClick();
        assertTrue(adder.isFinishing());

        ActivityBookMarkList list = Robolectric.buildActivity(ActivityBookMarkList.class).setup().get();
        ListView rows = list.findViewById(R.id.bookmark_list);
        TextView row = (TextView) rows.getAdapter().getView(0, null, rows);
        // Each row joins the reference, a newline, the verse text, four dashes and the note.
        assertEquals("Genesis 1:1\nIn the beginning God created the heaven and the earth.----creation", row.getText().toString());
        rows.performItemClick(row, 0, 0);
        androidx.appcompat.app.AlertDialog actions = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first action in the row's dialog is expected to open the reader at Genesis 1:1.
        actions.getListView().performItemClick(null, 0, 0);
        TestDevice.assertOpensReader(shadowOf(list).getNextStartedActivity(), "01", 1, 1);
    }

    @Test
    public void favoritesAreListedFilteredAndOpened() throws InterruptedException {
        FavoritesDbHelper db = new FavoritesDbHelper(app);
        db.insertFavorite("19", 23, 1, "The LORD is my shepherd; I shall not want.");
        db.insertFavorite("43", 3, 16, "For God so loved the world");
        db.insertFavorite("02", 3, 14, "And God said unto Moses, I AM THAT I AM: and he said, Thus shalt thou say unto the children of Israel, I AM hath sent me unto you.");
        // A search term containing an apostrophe finds nothing before a matching verse is stored
        // and exactly one row after.
        List<?> quoted = db.getPageByTag(1, 10, 0, "LORD's");
        assertEquals(0, quoted.size());
        db.insertFavorite("05", 6, 18, "that which is right and good in the sight of the LORD's");
        assertEquals(1, db.getPageByTag(1, 10, 0, "LORD's").size());
        assertEquals(2, db.getPage(19, 10, 0).size());

        // The page size is stored as a string in a separate preference file. commit() writes it
        // synchronously, so the activity built next reads it.
        app.getSharedPreferences(app.getString(R.string.shared_key), Context.MODE_PRIVATE).edit()
                .putString("pref_verse_per_page_for_bookmark_and_favorite", "2").commit();
        ActivityFavorite activity = Robolectric.buildActivity(ActivityFavorite.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Four favourites at two per page give two pages, so pressing next is expected to show
        // "2/2".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        activity.findViewById(R.id.btnNext).performClick();
        waitFor(() -> "2/2".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        // The filter typed on page 2 starts again at the first page of its hits.
        ((EditText) activity.findViewById(R.id.searchedBooks)).setText("shepherd");
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Clicking a row starts an action mode, and its menu is then driven directly through
        // MenuBuilder.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Menu mode = TestDevice.actionModeMenu(activity);
        ((MenuBuilder) mode).performItemAction(mode.findItem(R.id.menuFavoriteShare), 0);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerseImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("Psalms", image.getStringExtra("bookname"));
        // The share extras split the verse into the book name and a "chapter:verse" text.
        assertEquals("23:1 The LORD is my shepherd; I shall not want.", image.getStringExtra("verse_text"));

        ((MenuBuilder) mode).performItemAction(mode.findItem(R.id.favorite_item_open), 0);
        TestDevice.assertOpensReader(shadowOf(activity).getNextStartedActivity(), "19", 23, 1);
    }

    @Test
    public void theVerseImageIsDrawnAndShared() throws InterruptedException {
        Intent intent = new Intent(app, VerseImageActivity.class).putExtra("bookname", "John")
                .putExtra("verse_text", "3:16 For God so loved the world");
        VerseImageActivity activity = Robolectric.buildActivity(VerseImageActivity.class, intent).setup().get();
        // Advancing the virtual clock by 100 ms lets the preview drawing that was posted to the
        // main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ImageView preview = activity.findViewById(R.id.previewImage);
        assertNotNull(preview.getDrawable());
        activity.findViewById(R.id.btnCycle).performClick();
        assertNotNull(preview.getDrawable());
        activity.findViewById(R.id.btnShareImage).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The share is started from the application context as a chooser, and the real share
        // intent is carried in EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }
}
