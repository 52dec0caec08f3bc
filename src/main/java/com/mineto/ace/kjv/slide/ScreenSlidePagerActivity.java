/*
 * Shows one loaded book as swipeable pages, one verse line per page, with navigation, sharing,
 * bookmarks, favorites, timed auto-scroll and text-to-speech. onCreate picks the book from the
 * intent or from saved preferences, binds the TTS service and registers a receiver for verse-index
 * broadcasts. It then hands loading to BookLoader on a worker thread, which fills verses through
 * loadVerses and calls updateTitle and setupViewPager back on the UI thread. Auto-scroll runs in
 * two modes that share the autoScrolling, ttsEnabled and pendingTts flags and one main-thread
 * handler. Without TTS, autoScrollRunnable reposts itself with a delay based on the verse's word
 * count and drives a progress bar; with TTS, speakCurrentPage and ChapterAdvanceListener chain
 * speech and page turns.
 */
package com.mineto.ace.kjv.slide;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;
import app.speech.SpeechCallback;
import bible.favorites.FavoritesDbHelper;
import verse.VerseFragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.bookmark.ActivityBookMarkAdder;
import com.mineto.ace.kjv.main.TTSService;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

/**
 * Builds on ZoomableActivity; endZoom near the end of the class is overridden to rebuild the pages
 * after a zoom gesture.
 */
public class ScreenSlidePagerActivity extends ZoomableActivity  {

    /** The pager widget, which shows one verse per page and allows swiping horizontally. */
    ViewPager viewPager;

    /** The pager adapter, which provides the pages to the view pager widget. */
    private SlidePagerAdapter pagerAdapter;

    /**
     * BookLoader writes this on its worker thread before the UI-thread setup runs, so it is null
     * until loading ends, which is why the TTS paths test it. Page i of the pager shows verses[i].
     */
    String[] verses;
    /**
     * Book number used as the asset file name in loadVerses, for the label lookup, for favorites
     * and bookmarks, and parsed as an int in showNavigateDialog.
     */
    String bookKey;
    /**
     * Read from preferences only when no book is passed in the intent.
     */
    private int chapter;
    /** The chapter asked for by the navigate dialog, 0 for none. */
    private int jumpChapter;
    private int subchapter;
    // TTS integration
    private TTSService ttsService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy; speech calls check it
     * together with ttsService != null.
     */
    private boolean ttsBound = false;
    /**
     * Starts from the pref_slide_tts_enabled preference and is flipped by the TTS menu item. While
     * it is true, auto-scroll is paced by speech instead of by a timer.
     */
    boolean ttsEnabled = false;

    /**
     * Follows the TTS service's reports of which verse it is reading and moves the pager there. An
     * index outside the current page range is ignored, e.g. idx 30 with 25 pages does nothing.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mineto.ace.kjv.ACTION_TTS_UPDATE".equals(intent.getAction())) {
                // A broadcast without this extra yields 0, which moves to the first page.
                int idx = intent.getIntExtra("currentVerseIndex", 0);
                // update viewPager to scroll to current verse
                if (ScreenSlidePagerActivity.this.viewPager != null && ScreenSlidePagerActivity.this.viewPager.getAdapter() != null) {
                    int count = ScreenSlidePagerActivity.this.viewPager.getAdapter().getCount();
                    if (idx >=0 && idx < count) {
                        ScreenSlidePagerActivity.this.viewPager.setCurrentItem(idx, true);
                    }
                }
            }
        }
    };

    /**
     * Keeps the bound service. If TTS is already on and the book has loaded when the connection
     * arrives, it speaks the visible verse once without chaining. If loading ends later,
     * setupViewPager does that first speech instead.
     */
    private final ServiceConnection ttsConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TTSService.LocalBinder binder = (TTSService.LocalBinder) service;
            ttsService = binder.getService();
            ttsBound = true;
 // If automatic TTS is enabled, start speaking current page
            if (ttsEnabled && verses != null && viewPager != null) {
                int position = viewPager.getCurrentItem();
                // The leading reference is stripped so only the verse text is spoken.
                ttsService.speakWithCallback(stripReference(verses[position]), new app.speech.SpeechCallback() {
                    @Override
                    public void onComplete() {
                        // no-op
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // ttsService itself stays set, so callers test ttsBound as well.
            ttsBound = false;
        }
    };

    /**
     * Reads the asset "<key>.txt" one line per list entry, decoding with the charset named in
     * R.string.encoding. The key is trimmed and a single character is padded: "1" opens "01.txt"
     * and "12" opens "12.txt". Runs on BookLoader's worker thread, which casts the raw List to
     * String[].
     */
    List loadVerses(String key) {
        List<String> versesList = new ArrayList<String>(1024);
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("bookey should not be empty!");
        }

        String paddedKey = key.trim();
        // Only one-character keys are padded; longer keys are used as they are.
        if (paddedKey.length() == 1) {//if the file is 01.txt
            paddedKey = "0" + paddedKey;
        }

        // Try-with-resources closes both the stream and the reader, even when reading fails.
        try (InputStream inputStream = getAssets().open(paddedKey + ".txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, getResources().getString(R.string.encoding)), 10240)) {

            String verse;
            while ((verse = reader.readLine()) != null) {
                versesList.add(verse);
            }
        } catch (IOException e) {
            // The checked I/O error is rethrown unchecked, so it leaves BookLoader.run before its
            // UI-thread step is posted.
            throw new RuntimeException("Failed to read asset file", e);
        } catch (NullPointerException e) {
            // A NullPointerException here is taken to mean the encoding string is missing, and is
            // reported as an IllegalArgumentException.
            Log.w("ActivityDailyReadingForActivatedPlan", "Missing encoding specification in resources", e);
            throw new IllegalArgumentException("Invalid encoding specified", e);
        }

        return versesList;
    }
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * (auto-scroll, progress, ChapterAdvanceListener's delay) runs on that thread and may touch
     * views.
     */
    Handler handler = new Handler();
    // Auto-scroll delay in milliseconds; read from preferences
    private long autoScrollDelay = 1000L;

    // Set while auto-scroll is driven by TTS speech
    boolean pendingTts = false;

    // helper to speak the current page text (strip reference where possible)
    final void speakCurrentPage() {
        // If any condition is missing, the speech chain ends here and pendingTts is cleared. This
        // is how stopping auto-scroll or losing the service ends the loop that
        // ChapterAdvanceListener keeps going.
        if (!autoScrolling || !ttsEnabled || !ttsBound || ttsService == null || verses == null) {
            pendingTts = false;
            return;
        }
        if (viewPager != null) {
            // The index is captured now and passed to the listener, which advances from this index
            // and not from the page shown when speech ends.
            int currentPage = viewPager.getCurrentItem();
            // speak current page; use complete callback to advance to next page and chain
            ttsService.speakWithCallback(stripReference(verses[currentPage]), new ChapterAdvanceListener(this, currentPage));
        } else {
            pendingTts = false;
        }
    }
    /**
     * Fills the bar in proportion to the time since progressStart and reposts itself every 100 ms.
     * It stops once the bar is hidden, the duration is 0 or the time is up.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Once stopProgress hides the bar, a pending tick returns without reposting, which
                // ends the loop.
                if (progressBar == null || progressBar.getVisibility() != View.VISIBLE) return;
                long now = System.currentTimeMillis();
                long elapsed = now - progressStart;
                if (progressDuration <= 0) {
                    progressBar.setProgress(0);
                    return;
                }
                if (elapsed >= progressDuration) {
                    progressBar.setProgress(progressBar.getMax());
                    return;
                }
                long max = progressBar.getMax();
                // Example: with max 1000 (set in onCreate) and a duration of 5000 ms, 2500 ms
                // elapsed gives 1000*2500/5000 = 500. The result is clamped to 0..max.
                int prog = (int) Math.max(0, Math.min(max, (max * elapsed) / progressDuration));
                progressBar.setProgress(prog);
                // schedule next update
                handler.postDelayed(this, 100);
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Turns one page, wrapping from the last to the first, then reposts itself, so a single post
     * keeps it running until removeCallbacks is called. Without TTS the next delay is 2000 ms plus
     * 500 ms per word of the newly shown verse; with TTS the preference-based autoScrollDelay is
     * kept.
     */
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {


            int current = viewPager.getCurrentItem();
            int count = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
            // With no adapter or no pages it returns without reposting, which ends the loop.
            if (count <= 0) return;
            // Example: with 25 pages, index 23 goes to 24 and index 24 wraps to 0.
            int next = (current < count - 1) ? current + 1 : 0;
            viewPager.setCurrentItem(next, true);

            // Used when the word-count branch does not apply: the adapter's preference value, or
            // 1000 ms if no adapter has been built yet.
            long handlerPostDelay = autoScrollDelay;

            //adjust autoPlay delay depending on words in the verse.
            try {
                if (!ttsEnabled) {
                    String text = null;
                    if( verses != null && next >= 0 && next < verses.length){
                        text = verses[next];
                        if (text != null) {
                            // The reference prefix is removed first so its numbers are not counted
                            // as words.
                            Matcher m = BibleConstants.versePattern.matcher(text);
                            if (m.find()) {
                                text = text.substring(m.end()).trim();
                            }
                            int wordCount = 0;
                            if (text != null && !text.isEmpty()) {
                                // split on whitespace
                                String[] parts = text.trim().split("\\s+");
                                wordCount = parts.length;
                            }// pick different delay
                            long wordDelayMs = 500;
                            long base = 2000;
                            // Example: a 10-word verse gives 2000 + 500*10 = 7000 ms, and an empty
                            // verse gives 2000 ms.
                            handlerPostDelay = base + wordDelayMs * wordCount;
                            if( handlerPostDelay < base){
                                handlerPostDelay = base;
                            }
                        }
                    }

                }
            }catch( Exception error ) { /*ignored*/}
// kick progress UI
            if( autoScrolling && !ttsEnabled ) {
                // The bar runs for the same time as the next delay, so it fills as the page turns.
                startProgress(handlerPostDelay);
            } else {
                stopProgress();
            }
            // Reposts this same instance; each start path in this class removes or has not yet
            // posted the runnable, so only one loop runs.
            handler.postDelayed(autoScrollRunnable,handlerPostDelay);
        }
    };

    // Flag to keep track of auto-scrolling state
    boolean autoScrolling = false;

    /**
     * startPosition[0] is treated as 1-based and clamped to the verse range. An adapter holding the
     * same verses is reused; otherwise a new one is installed.
     */
    final void setupViewPager(int[] startPosition) {
        // An existing adapter holding the same strings in the same order is only refreshed.
        // Otherwise a new adapter replaces it, and building the adapter also rereads text size and
        // the auto-scroll delay.
        if (pagerAdapter != null
                && Arrays.equals(pagerAdapter.items.toArray(new String[0]), verses)) {
            pagerAdapter.notifyDataSetChanged();
        } else {
            pagerAdapter = new SlidePagerAdapter(this.getSupportFragmentManager(), verses);
            viewPager.setAdapter(pagerAdapter);
        }

        // Listen for page changes so TTS can speak when user manually pages and not auto-scrolling
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // if user swipes while TTS active, and we're not auto-scrolling, speak the new page
                if (!autoScrolling && ttsEnabled && ttsBound && ttsService != null && verses != null) {
                    // Only while auto-scroll is off; during auto-scroll, speech is driven by
                    // speakCurrentPage.
                    ttsService.speakWithCallback(verses[position], new SpeechCallback() {
                        @Override
                        public void onComplete() {
                            // no-op
                        }
                    });
                }
            }
        });

        // Example: startPosition 1 gives page 0; 0 (the intent default) becomes -1 and is clamped
        // to 0; 500 in a 30-verse book becomes 29.
        int position = startPosition[0] - 1; // hence index starts from 0
        // Keep position within valid range
        position = Math.max(0, Math.min(position, verses.length - 1));
        // A chapter sent by the navigate dialog overrides the position: the first line starting
        // with e.g. "3:" is chosen. If no line matches, the clamped position stays.
        for (int i = 0; jumpChapter > 0 && i < verses.length; i++) {
            if (verses[i].startsWith(jumpChapter + ":")) {
                position = i;
                break;
            }
        }
        viewPager.setCurrentItem(position);

        // Start TTS automatically on first load if enabled
        if (ttsEnabled && ttsBound && ttsService != null && verses != null) {
            // First-load speech for the case where the service connected before loading ended;
            // otherwise onServiceConnected does it.
            int pos = viewPager.getCurrentItem();
            ttsService.speakWithCallback(verses[pos], new SpeechCallback() {
                @Override
                public void onComplete() {
                    // no-op
                }
            });
        }
        updateTitle();
        if (Build.VERSION.SDK_INT >= 3500) {

            // Speed-dial actions mirror the options menu. Auto-play here only toggles
            // autoScrolling and posts or removes autoScrollRunnable.
            SpeedDialView speedDialView = setupSpeedDialView(R.id.speedDial);
            speedDialView.inflate(R.menu.menu_slide);
            speedDialView.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
                @Override
                public boolean onActionSelected(SpeedDialActionItem actionItem) {
                    int itemId = actionItem.getId();
                    if(itemId == R.id.action_slide_auto_play) {
                        if (!autoScrolling) {
                            // Start auto-scrolling if not already active
                            autoScrolling = true;
                            handler.post(autoScrollRunnable);
                        } else {
                            // Stop auto-scrolling if it's already running
                            autoScrolling = false;
                            try {
                                handler.removeCallbacks( autoScrollRunnable );
                                stopProgress();
                            } catch( Exception err){
                                err.printStackTrace();
                            }
                        }invalidateOptionsMenu();
                    } else if(itemId == R.id.action_share){
                        shareVerse(); // share the current verse
                    } else if(itemId == R.id.action_bookmark){
                        openBookmarkAdder();
                    }else if(itemId == R.id.action_favorite){
                        if( addFavorite()){
                            return false;
                        }
                    }else if(itemId == R.id.action_navigate){
                        showNavigateDialog(); // show verse navigation options
                    }

                    // Every path of this listener returns false, including the duplicate-favorite
                    // case.
                    return  false;
                }
            });
            speedDialView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Searches the English names and then the Chinese names from resources, case-insensitively. A
     * name is kept if it equals the query, starts with it, contains it, has word initials starting
     * with it, or has any word starting with it. Each name is added at most once, in array order.
     * Example: "sos" matches a name such as "Song of Songs" only by its initials.
     */
    private List<String> matchBooks(String query) {
        List<String> books = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bibleBooksEN))); // List of books
        String[] bookNamesCN = getResources().getStringArray(R.array.bibleBooksCN);
        books.addAll( Arrays.asList(bookNamesCN));

        List<String> matches = new ArrayList<>();
        // An empty query would match every name, because every string starts with "".
        String q = query.toLowerCase().trim();
        for (String book : books) {
            String b = book.toLowerCase();
            if (b.equals(q)) {
                matches.add(book); // exact
            } else if (b.startsWith(q)) {
                matches.add(book);   // full prefix
            } else if (b.contains(q)) {
                matches.add(book); // contains anywhere
            } else{
                // check initials: first letter of each word
                String[] words = book.split("\\s+"); // split on whitespace
                StringBuilder initials = new StringBuilder();
                for (String word : words) {
                    if (!word.isEmpty()) {
                        initials.append(word.charAt(0));
                    }
                }
                String ini = initials.toString().toLowerCase();
                if (ini.startsWith(q)) {
                    matches.add(book);
                } else{
                    // check if any word starts with the query
                    for (String word : words) {
                        if (word.toLowerCase().startsWith(q)) {
                            matches.add(book);
                            break;
                        }
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Returns a 1-based book number: English index i gives i+1, and Chinese index i gives
     * englishBooks.length + i + 1, so the Chinese names are numbered after the English ones.
     * Example: with 66 English entries, Chinese index 1 gives 68. Returns -1 if neither array
     * holds the name.
     */
    private int findBookIndex(String book) {
        String[] englishBooks = getResources().getStringArray(R.array.bibleBooksEN);
        String[] chineseBooks = getResources().getStringArray(R.array.bibleBooksCN);

        // Search for the book in the first list
        for (int i = 0; i < englishBooks.length; i++) {
            if (englishBooks[i].equalsIgnoreCase(book)) {
                return i + 1; // Return the book number (1-based index)
            }
        }
        // Search for the book in the second list
        for (int i = 0; i < chineseBooks.length; i++) {
            if (chineseBooks[i].equalsIgnoreCase(book)) {
                return englishBooks.length + i + 1; // Return the book number (1-based index)
            }
        }
        return -1; // Book not found
    }
    /**
     * Splits off a trailing all-digit token as the chapter and matches the rest as a book name.
     * One match restarts this activity on that book; several matches open a picker. Example: "gen
     * 1" gives book tokens "gen" and chapter "1", while "1 john" stays whole because its last
     * token is not digits.
     */
    private void handleBookQuery(String input) {

        // Split input on multiple spaces
        String[] parts = input.split("\\s+");
        if (parts.length == 0) {
            Toast.makeText(getApplicationContext(), "Invalid input", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if last token is a chapter number
        String chapterToken = "";
        String bookTokens = input;

        // Requires at least two tokens, so a lone number is never taken as a chapter here.
        if (parts.length > 1 && parts[parts.length - 1].matches("\\d+")) {
            chapterToken = parts[parts.length - 1];
            bookTokens = String.join(" ", Arrays.copyOf(parts, parts.length - 1));
        }

        // Match book name
        List<String> bookMatches = matchBooks(bookTokens);
        Log.d("bookMatches", bookMatches.toString());
        if (bookMatches.isEmpty()) {
            Toast.makeText(getApplicationContext(), "No matching book found for: " + bookTokens, Toast.LENGTH_SHORT).show();
            return;
        }

        // If the single match is in neither name array, nothing happens and the dialog has already
        // closed.
        if (bookMatches.size() == 1) {
            int bookIdx = findBookIndex(bookMatches.get(0));
            if (bookIdx != -1) {
                Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
                // Two-digit formatting, e.g. 5 becomes "05", matches the asset names loadVerses
                // opens.
                intent.putExtra("bookKey", String.format("%02d", bookIdx));
                if (!chapterToken.isEmpty()) {
                    // The chapter itself is sent; once the book is loaded, setupViewPager opens
                    // the page of that chapter's first verse.
                    intent.putExtra("chapter", Integer.parseInt(chapterToken));
                } else {
                    // Position 0 is clamped by setupViewPager to the first page.
                    intent.putExtra("position", 0);
                }
                // The current activity finishes, so the new book replaces it instead of stacking
                // on top.
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        } else {
            // Multiple matches: show picker
            showBookPicker(bookMatches);
        }
    }

    /**
     * Normalises "6:8", "6 : 8" and "6 8" to "6:8", and a bare "6" to "6:1", then searches the
     * loaded lines. It goes to the first line starting with the tag, or else to the chapter's
     * first line, or else shows a toast. Any other input gives an empty tag and returns silently.
     */
    private void handleChapterVerse(String input) {
        String tag;
        // Allows at most one space on each side of the colon; the dialog has already collapsed
        // longer runs of spaces to one.
        if (input.matches("\\d+\\s?:\\s?\\d+")) {
            tag = input.replaceAll("\\s", "");
        } else if (input.matches("\\d+\\s+\\d+")) {// replace multiple whitespaces with :
            tag = input.replaceAll("\\s+", ":");
        } else if (input.matches("\\d+")) {// Only chapter number
            tag = input + ":1";
        } else {
            tag = "";
        }
        Log.i("ScreenSlidePagerAct", "target:" + tag);
        String[] items = verses;
        String[] parts = tag.split(":");
        if (parts.length < 2) {
            return;
        }
        String chapter = parts[0];
        String subchapter = parts[1];

        // Full-width colons are turned into ASCII colons in both the tag and the lines, so either
        // form compares equal.
        String targeTag = tag.replace('：',':' ); // replace non-English with English colons.
        String chapterTag = chapter.replace('：',':');
        int targetIdx = -1;
        int chapterIdx = -1;
        // The scan stops at the first line that starts with the tag; chapterIdx is recorded along
        // the way so a missing verse can fall back to its chapter. Example: "6:99" in a 20-verse
        // chapter lands on the first "6:" line.
        for (int i = 0; i < items.length; i++) {
            String item = items[i].replace('：',':');
            if (chapterIdx == -1 && item.startsWith(chapterTag + ":")) {
                chapterIdx = i;
            }
            if (item.startsWith(targeTag)) {
                targetIdx = i;
                break;
            }
        }
        if (targetIdx > -1) {
            viewPager.setCurrentItem(targetIdx);
        } else {
            if (chapterIdx > -1) {
                viewPager.setCurrentItem(chapterIdx);
            } else {
                Toast.makeText(getApplicationContext(), "Chapter/verse not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Strip the leading reference like "John 3:16 " and return just the verse text
    private String stripReference(String text) {
        // Returns the text after the first versePattern match, trimmed. Null gives "", and text
        // with no match, or a matcher error, is returned whole and trimmed.
        if (text == null) return "";
        try {
            java.util.regex.Matcher m = BibleConstants.versePattern.matcher(text);
            if (m.find()) {
                return text.substring(m.end()).trim();
            }
        } catch (Exception ignored) {
        }
        return text.trim();
    }

    /**
     * Launches the chosen book in the same way as a single match in handleBookQuery, but always
     * without a chapter.
     */
    private void showBookPicker(List<String> books) {
        CharSequence[] items = books.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择书籍");
        builder.setItems(items, (dialog, which) -> {
            String selectedBook = books.get(which);
            int bookIdx = findBookIndex(selectedBook);
            if (bookIdx != -1) {
                Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
                intent.putExtra("bookKey", String.format("%02d", bookIdx));
                intent.putExtra("position", 0); // always start from chapter 1
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    /**
     * Shares the current line, prefixed with the book name, through the system chooser; the book
     * name is also the subject.
     */
    private void shareVerse(){
        int index = viewPager.getCurrentItem();
        String item = verses[index];
        Log.d("ScreenSlidePagerAct", "item " +item);

        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        // Defaults to true when the preference was never set.
        boolean appendPromotion = prefs.getBoolean("share_with_promotion_url", true);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String volume = app.bible.LabelUtils.getNameByIndex(this, bookKey);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, volume);
        // With promotion enabled, the app link is appended after a blank line. Otherwise the
        // studio site link is.
        sendIntent.putExtra(Intent.EXTRA_TEXT, volume+" "+ item + "\n\n" + (appendPromotion? getString(R.string.url_app): getString(R.string.url_studio_website)));
        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.title_share_verse));
        startActivity(shareIntent);
    }
    /**
     * Null when the layout lacks the view; every use checks for null.
     */
    private ProgressBar progressBar;
    /**
     * Start time and length of the current fill, shared with progressRunnable; stopProgress resets
     * both to 0.
     */
    private long progressStart = 0;
    private long progressDuration = 0;

    // Start the progress-bar animation lasting 'duration' ms
    private void startProgress(long duration) {
        // The bar is shown only in timed (non-TTS) auto-scroll; otherwise this acts as
        // stopProgress.
        if( autoScrolling && !ttsEnabled){
            progressStart = System.currentTimeMillis();
            progressDuration = Math.max(0, duration);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            // ensure single runnable
            try {
                handler.removeCallbacks(progressRunnable);
            } catch (Exception ignored) {}
            // The first tick comes after 100 ms; after that progressRunnable reposts itself.
            handler.postDelayed(progressRunnable, 100);
        }else{
            stopProgress();
        }
    }

    /**
     * Called when auto-scroll stops, when TTS takes over pacing, and in onDestroy. The callback is
     * removed before the bar is hidden.
     */
    private void stopProgress() {
        try {
            handler.removeCallbacks(progressRunnable);
        } catch (Exception ignored) {
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
        progressStart = 0;
        progressDuration = 0;
    }

    /**
     * Called from onCreate when the intent names a book, and again from BookLoader and
     * setupViewPager once the verses are loaded.
     */
    final void updateTitle() {
        String volume= app.bible.LabelUtils.getNameByIndex(this,  bookKey) ;
        getSupportActionBar().setTitle(volume);
        getSupportActionBar().setSubtitle("slide view");

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ScreenSlidePagerAct", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        // find progress bar in layout if present
        progressBar = findViewById(R.id.auto_scroll_progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            try {
                progressBar.setMax(1000);
            } catch (Exception ignored) {}
        }
        // action bar setup
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            SharedPreferences prefs = getSharedPreferences(
                    getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE);
            // If reading preferences fails, TTS stays off.
            ttsEnabled = prefs.getBoolean("pref_slide_tts_enabled", false);
        } catch (Exception ignored) {
        }
        // Bind TTS service
        try {

            Intent ti = new Intent(this, TTSService.class);
            // Binding is asynchronous: ttsService is set only in onServiceConnected, which may
            // come before or after the book finishes loading.
            bindService(ti, ttsConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // register receiver for UI updates
        try {
            IntentFilter f = new IntentFilter("com.mineto.ace.kjv.ACTION_TTS_UPDATE");
            // Paired with unregisterReceiver in onDestroy.
            registerReceiver(updateReceiver, f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Find the ViewPager.
        viewPager = findViewById(R.id.pager);
        // A long press on the pager lists usage tips; picking one does nothing further.
        viewPager.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // show usage tips
                new androidx.appcompat.app.AlertDialog.Builder(ScreenSlidePagerActivity.this)
                        .setTitle(R.string.string_tips)
                        .setItems(R.array.slide_tips_array, (dialogInterface, i) -> {

                        })

                        .show();
                return true;
            }
        });

        final Intent intent = getIntent();
        int position = 0;
        final int[] startPosition = new int[1];
        // The book can come as "bookKey" or "key"; "bookKey" wins when both are present.
        if (intent != null && (intent.hasExtra("bookKey") || intent.hasExtra("key"))) {
            if (intent.hasExtra("bookKey")) {
                bookKey = intent.getStringExtra("bookKey");
            } else {
                bookKey = intent.getStringExtra("key");
            }

            // position is 1-based for setupViewPager; chapter, if present, later overrides it
            // there.
            position = intent.getIntExtra("position", 0);
            jumpChapter = intent.getIntExtra("chapter", 0);
            updateTitle();
        } else {
            SharedPreferences prefs = getSharedPreferences(
                    getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE);
            // Without intent extras, the last saved book reopens at position 1, which becomes page
            // 0, and chapterIndex is reset to 1.
            bookKey = readBookKey(prefs);
            chapter = prefs.getInt("chapter", 1);
            subchapter = prefs.getInt("subchapter", 1);
            position = 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("chapterIndex", 1);
            editor.apply();
        }
        startPosition[0] = position;
        // The position travels in a one-element array and is read only after loading. The
        // single-thread executor ends once the load is done.
        BookLoader loader = new BookLoader( this,startPosition);
        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(loader);
        executor.shutdown();
    }

    /**
     * Returns the stored "key" trimmed, or "01" when it is missing or blank, and pads a single
     * character: "7" becomes "07" and "12" stays as it is.
     */
    String readBookKey(SharedPreferences preferences) {
        String key = "01";
        String stored = preferences.getString("key", "01").trim();
        if (!stored.equalsIgnoreCase("")) {
            key = stored;
        }
        // pad single-digit keys to two digits
        if (key.length() < 2) {
            return "0" + key;
        }
        return key;
    }

    /**
     * Runs again after each invalidateOptionsMenu, so the auto-play and TTS items show the action
     * a tap will take: pause while scrolling, play otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

         getMenuInflater().inflate(R.menu.menu_slide, menu);

         MenuItem autoItem = menu.findItem(R.id.action_slide_auto_play);
         if( autoScrolling){
             autoItem.setTitle("Stop Auto Scroll");
             autoItem.setIcon(R.drawable.ic_pause_gray_24dp);
         }else {
             autoItem.setIcon(R.drawable.ic_play_grey_24dp);
             autoItem.setTitle("Auto Scroll");
         }
        // Update TTS menu title according to current state
        MenuItem ttsItem = menu.findItem(R.id.action_tts_toggle);
        // A menu without the TTS item is skipped.
        if (ttsItem != null) {
            if (ttsEnabled) {
                ttsItem.setTitle("Stop TTS");
                ttsItem.setIcon(android.R.drawable.ic_lock_silent_mode_off);
            } else {
                ttsItem.setTitle("Start TTS");
                ttsItem.setIcon(android.R.drawable.ic_lock_silent_mode);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clean up handler callbacks to avoid leaks or runnables running after Activity finished
        try {
            // Each cleanup step has its own try, so one failure does not skip the ones after it.
            handler.removeCallbacks(autoScrollRunnable);
            // remove progress updates
            stopProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // onCreate always binds, so the binding is released whether or not the service is
            // connected now.
            unbindService(ttsConnection);
            ttsBound = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // When starting with TTS on, the timed loop is removed and speech drives paging through
        // speakCurrentPage and ChapterAdvanceListener. Without TTS, the posted autoScrollRunnable
        // turns the first page at once.
        if (id == R.id.action_slide_auto_play) {
            if (!autoScrolling) {
                // Start auto-scrolling if not already active
                autoScrolling = true;
                // If TTS is enabled, speak first and start scrolling after speech; otherwise start immediately
                if (ttsEnabled) {
                    try {
                        handler.removeCallbacks( autoScrollRunnable );
                    }catch (Exception e) {

                    }
                    pendingTts = true;
                    stopProgress();
                    speakCurrentPage();
                } else {
                    handler.post(autoScrollRunnable);
                }
                invalidateOptionsMenu();
            } else {
                // Stop auto-scrolling if it's already running
                autoScrolling = false;
                // Stopping clears pendingTts, the timed loop, the progress bar and any speech in
                // progress.
                pendingTts = false;
                stopProgress();
                try {
                    handler.removeCallbacks(autoScrollRunnable);
                    stopProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // stop any speech
                try {
                    if (ttsBound && ttsService != null) ttsService.stopSpeaking();
                } catch (Exception ignored) {}
                invalidateOptionsMenu();
            }

            return true;
        }else if (id == R.id.action_tts_toggle) {
            // Toggle TTS only (manual speak). Auto-scroll TTS behavior is handled by Auto-play.
            ttsEnabled = !ttsEnabled;
            // Turning TTS on during auto-scroll switches the running timed loop to speech pacing;
            // otherwise it speaks the visible verse once.
            if (ttsEnabled) {
                // If auto-scrolling is active, ensure TTS is started (speak current then chain)
                if (autoScrolling) {
                    try { handler.removeCallbacks(autoScrollRunnable); } catch (Exception e) {}
                    pendingTts = true;
                    // remove progress UI during TTS
                    stopProgress();
                    speakCurrentPage();
                } else {
                    // otherwise just speak the current page if service bound
                    if (ttsBound && ttsService != null && verses != null && viewPager != null) {
                        int pos = viewPager.getCurrentItem();
                        ttsService.speakWithCallback(stripReference(verses[pos]), new SpeechCallback() {
                            @Override
                            public void onComplete() {
                                // no-op
                            }
                        });
                    }
                }
            } else {
                // Disable TTS: stop TTSService if bound
                try {
                    if (ttsBound && ttsService != null) {
                        ttsService.stopSpeaking();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If auto-scrolling is active, turn it off as well
                if (autoScrolling) {
                    autoScrolling = false;
                }
                pendingTts = false;
                stopProgress();
                try { handler.removeCallbacks(autoScrollRunnable); } catch (Exception ignored) {}
            }
            invalidateOptionsMenu();
            return true;
        }else if (id == android.R.id.home) {
            finish();
            return true;
        } else if( id == R.id.action_share){
            shareVerse();
            return true;
        }else if( id == R.id.action_bookmark){
           openBookmarkAdder();
            return true;
        }else if( id == R.id.action_favorite){
            // Only a duplicate favorite returns true here; a new one falls through to the
            // superclass call.
            if( addFavorite()){
                return true;
            }
        }else if( id == R.id.action_navigate){

            // Falls through to the superclass call after the dialog opens.
            showNavigateDialog();
            }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds an input dialog whose subtitle shows the current book and its chapter range. Input
     * containing any Latin letter goes to handleBookQuery and other input to handleChapterVerse.
     */
    void showNavigateDialog() {
        EditText editText = new EditText(this);
        // Set layout parameters
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(padding, padding, padding, padding);
        editText.setLayoutParams(layoutParams);
        // Set background - use simple approach to avoid resource conflicts
        editText.setBackgroundResource(android.R.drawable.edit_text);
        editText.setHint("Enter chapter, verse or book name...");
        editText.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        editText.setTextColor(getResources().getColor(android.R.color.black));
        editText.setTextSize(16);
        editText.setPadding(16, 16, 16, 16);

        editText.requestFocus();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Create container layout
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(editText);

        // Get current book name and chapter info
        String currentBookName = app.bible.LabelUtils.getNameByIndex(this, bookKey);
        int maxChapter = 0;
        int[] chaptersCountOT = getResources().getIntArray(R.array.chaptersCountOldTest);
        int[] chaptersCountNT = getResources().getIntArray(R.array.chaptersCountNewTest);
        // bookKey is a 1-based number. Numbers up to the length of the Old Testament array index
        // that array; later numbers index the New Testament array after subtracting that length.
        // Example: with 39 Old Testament entries, book 40 reads chaptersCountNT[0].
        int bookNum = Integer.parseInt(bookKey);

        if (bookNum <= chaptersCountOT.length) {
            maxChapter = chaptersCountOT[bookNum - 1];
        } else {
            maxChapter = chaptersCountNT[bookNum - chaptersCountOT.length - 1];
        }

        // Create custom title with current location info
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setPadding(24, 24, 24, 16);

        TextView titleText = new TextView(this);
        titleText.setText("Navigate to Location");
        titleText.setTextSize(18);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        titleText.setTextColor(getResources().getColor(android.R.color.black));

        TextView subtitleText = new TextView(this);
        subtitleText.setText("Current: " + currentBookName + " (Chapters 1-" + maxChapter + ")");
        subtitleText.setTextSize(14);
        subtitleText.setTextColor(getResources().getColor(android.R.color.darker_gray));

        titleLayout.addView(titleText);
        titleLayout.addView(subtitleText);

        new AlertDialog.Builder(this)
                .setCustomTitle(titleLayout)
                .setMessage("Examples:\n• 6:8 or 6 8 - Chapter 6 verse 8\n• 6 - Chapter 6\n• Genesis 1 or gen 1 - Book Genesis chapter 1\n• exo or Exodus - Book Exodus")
                .setView(container)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tag = editText.getText().toString();
                        // Blank input shows a toast, and the dialog closes without navigating.
                        if ((tag == null || tag.trim().equalsIgnoreCase(""))) {
                            Toast.makeText(getApplicationContext(), "inappropriate chapter:verse input", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // remove consecutive whitespace
                        tag = tag.trim().replaceAll("\\s{2,}", " ").replace('：', ':'); // also replace non-English colons for standardization
                        Log.i("ScreenSlidePagerAct", "Input tag: " + tag);

                        // Check if it contains letters - book name search
                        if (tag.matches(".*[a-zA-Z].*")) {
                            handleBookQuery(tag);
                        }  else {
                            // Chapter/verse navigation (including single chapter number)
                            handleChapterVerse(tag);
                        }
                    }
                })
                .show();
    }
    /**
     * Takes the chapter and verse from the current line's reference (groups 1 and 2 of
     * versePattern) and stores the text after the reference. Returns true only when the verse is
     * already a favorite; a new favorite, or a line without a reference, returns false.
     */
    boolean addFavorite(){
        int index = viewPager.getCurrentItem();
        String item = verses[index];
        Log.d("ScreenSlidePagerAct", "item " +item);
        Matcher m = BibleConstants.versePattern.matcher(item);
        if (m.find()) {
            String chapter = m.group(1);
            String verse = m.group(2);
            FavoritesDbHelper fdbh = new FavoritesDbHelper(this);
            String title = app.bible.LabelUtils.getNameByIndex(this,  bookKey) ;
            if (fdbh.hasFavorite(bookKey, (chapter), verse)) {
                Toast.makeText(this, title+" "+chapter+":"+verse+" "+ getString(R.string.duplicate_favorite_toast), Toast.LENGTH_LONG).show();
                return true;
            }

            // Chapter and verse are stored as numbers, parsed from the matched groups.
            fdbh.insertFavorite(bookKey, Long.parseLong(chapter), Long.parseLong(verse), item.substring(m.end()).trim());
            CharSequence text = title+ " "+m.group()+" added to favorite.";
            int duration = Toast.LENGTH_SHORT;
            Toast.makeText(getApplicationContext(), text, duration).show();
        }
        return false;
    }
    /**
     * Sends the full line, including its reference, with the book name and key, and updating set
     * to false.
     */
    void openBookmarkAdder(){
        Intent intent = new Intent(this, ActivityBookMarkAdder.class);
        int index = viewPager.getCurrentItem();
        String item = verses[index];
        intent.putExtra("text", item);
        intent.putExtra("volume", app.bible.LabelUtils.getNameByIndex(this,  bookKey));
        intent.putExtra("volumekey", bookKey);
        intent.putExtra("updating", false);
        startActivity(intent);

    }
    /**
     * A pager adapter that shows one verse per page.
     */
    private class SlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * A fixed-size list backed by the verse array given at construction; setupViewPager
         * compares it with verses to decide whether to reuse this adapter.
         */
        private final List items;
        private String volume;

        /**
         * Read once when the adapter is built; only a new adapter reads it again.
         */
        public int textSize;
        public SlidePagerAdapter(FragmentManager fm, String[] items) {
            super(fm);
            this.items = Arrays.asList(items);

            SharedPreferences prefs = getSharedPreferences(
                    getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE);
            this.textSize = prefs.getInt("listTextSize",22);
            // Building an adapter also refreshes the activity's autoScrollDelay from a string
            // preference in milliseconds, default "10000". A non-numeric value throws
            // NumberFormatException.
            autoScrollDelay=Long.parseLong(prefs.getString("pref_slide_auto_scroll_duration", "10000"));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each page request; the state adapter may destroy and
            // recreate fragments as the user pages.
            return new VerseFragment((String) items.get(position), textSize, volume);
        }


    }

/**
 * After a zoom gesture, installs a new adapter so the pages are rebuilt with the text size read
 * again. The page index is saved first and restored afterwards, because setting a new adapter does
 * not keep the current page.
 */
@Override
public void endZoom() {
        Log.d("ScreenSlidePagerAct", "onActionPointerUp ");
    int currentItem = viewPager.getCurrentItem();
    pagerAdapter = new SlidePagerAdapter(this.getSupportFragmentManager(), verses);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(currentItem);
    super.endZoom();
}
}
