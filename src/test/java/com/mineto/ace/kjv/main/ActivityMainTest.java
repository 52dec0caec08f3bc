/*
 * Robolectric tests for the reader screen. They cover opening a verse through the key, chapter and
 * subchapter extras, red colouring of the opened verse and of references, chapter changes by
 * fling, and resuming the last chapter on a new start. They also cover the New Testament book
 * picker's result and ChapterNavigator's handling of chapter numbers out of range or not numeric.
 */
package com.mineto.ace.kjv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.BibleContentAdapter;
import app.bible.ChapterNavigator;
import app.bible.SwipeGestureListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Builds the reader intent with the same three extras the locator sends: a String book key and
     * int chapter and verse.
     */
    private static Intent verse(String key, int chapter, int subchapter) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("key", key).putExtra("chapter", chapter).putExtra("subchapter", subchapter);
    }

    /**
     * Reads a row's adapter item, which is the verse text as a String.
     */
    private static String row(ActivityMain activity, int position) {
        ListView list = activity.findViewById(R.id.chapter_list);
        return (String) list.getAdapter().getItem(position);
    }

    /**
     * Calls onFling directly instead of dispatching touches; the x velocity is ten times the
     * distance, so a fling from 300 to 50 passes -2500, which must move to the next chapter.
     */
    private static void fling(ActivityMain activity, float fromX, float toX) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0);
        new SwipeGestureListener(activity).onFling(down, up, (toX - fromX) * 10, 0);
    }

    @Test
    public void opensTheVerseInRedAndFlingsBetweenChapters() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, verse("43", 3, 16)).setup().get();
        assertEquals("John 3", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.chapter_list);
        // Lets 100 ms of posted work run so that the scroll to verse 16 has happened; verse 16 is
        // position 15 because positions count from 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(15, list.getFirstVisiblePosition());
        assertTrue(row(activity, 15).startsWith("3:16 For God so loved the world"));
        TextView row = (TextView) list.getAdapter().getView(15, null, list);
        ForegroundColorSpan[] spans = ((Spanned) row.getText()).getSpans(0, row.length(), ForegroundColorSpan.class);
        // The row passes if any of its colour spans uses BibleConstants.redColor.
        boolean red = false;
        for (ForegroundColorSpan span : spans) {
            red |= span.getForegroundColor() == BibleConstants.redColor;
        }
        assertTrue(red);
        // A row with leading spaces colours its references where they stand in the trimmed text.
        BibleContentAdapter plain = new BibleContentAdapter(activity);
        plain.setVerses(new ArrayList<>(Collections.singletonList("  3:16 For God so loved the world; see 3:17")));
        Spanned spaced = (Spanned) ((TextView) plain.getView(0, null, list)).getText();
        // The first colour span must start at 0 of the shown text, which means the two leading
        // spaces were trimmed before "3:16" was coloured.
        assertEquals(0, spaced.getSpanStart(spaced.getSpans(0, 1, ForegroundColorSpan.class)[0]));

        fling(activity, 300, 50);
        assertEquals("John 4", activity.getTitle().toString());
        assertTrue(row(activity, 0).startsWith("4:1 "));
        fling(activity, 50, 300);
        assertEquals("John 3", activity.getTitle().toString());
        assertTrue(row(activity, 0).startsWith("3:1 "));
    }

    @Test
    public void aOneDigitKeyOpensGenesisAndTheNextStartResumes() {
        // Book key "1" has a single digit and verse 0, and it must still open Genesis 1.
        ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class, verse("1", 1, 0)).setup();
        assertEquals("Genesis 1", first.get().getTitle().toString());
        assertEquals("1:1 In the beginning God created the heaven and the earth.", row(first.get(), 0).trim());
        // After a swipe to Genesis 2 and the full teardown, a new reader started without extras
        // must reopen Genesis 2, so the position survives between instances.
        first.get().onSwipeLeft();
        first.pause().stop().destroy();

        ActivityMain resumed = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("Genesis 2", resumed.getTitle().toString());
    }

    @Test
    public void aBookPickedFromTheNewTestamentOpensAtChapterOne() {
        // Starts on book key "01", chapter 5, before the New Testament menu item is used.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, verse("01", 5, 1)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.reader_nt);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySelectNtBook.class.getName(), pick.getComponent().getClassName());

        ActivitySelectNtBook picker = Robolectric.buildActivity(ActivitySelectNtBook.class, pick).setup().get();
        ListView books = picker.findViewById(android.R.id.list);
        // Position 3 of the picker list must return RESULT_OK with the key "43".
        books.performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("43", shadowOf(picker).getResultIntent().getStringExtra("key"));

        // Hands the picker's result back to the reader, which must then open the chosen book at
        // chapter 1.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("John 1", activity.getTitle().toString());
    }

    @Test
    public void navigatorNeverShowsAChapterUnderAnotherNumber() {
        // With book "65", every move in this test leaves the navigator at chapter 1: next chapter,
        // the number "7" and the text "one" all fail to change it.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, verse("65", 1, 1)).setup().get();
        ChapterNavigator nav = new ChapterNavigator(activity);
        nav.bookCode = "65";
        nav.loadBook(activity);
        nav.goToChapter(activity, 1);
        nav.fetchListForChapter();
        nav.nextChapter();
        assertEquals(1, nav.chapter);
        nav.goToChapterFromText(activity, "7");
        assertEquals(1, nav.chapter);
        nav.goToChapterFromText(activity, "one");
        assertEquals(1, nav.chapter);
        // The list fetched after those moves must still start at 1:1, so the shown verses match
        // the chapter number.
        assertTrue(((String) nav.fetchListForChapter().get(0)).startsWith("1:1 "));
    }
}
