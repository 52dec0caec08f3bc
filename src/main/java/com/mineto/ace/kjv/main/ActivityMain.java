/*
 * Shows one chapter of the book chosen by a two-digit key. ChapterNavigator holds the loaded book
 * and current chapter, and HighlightingTextSetter renders the verse rows. The location comes from
 * intent extras, or when no key is passed, from the last saved key, chapter and verse. Every
 * chapter shown is written back to those preferences. Swipes change chapter, a pinch resizes and
 * stores the text size, and the menu opens book pickers or a go-to-chapter dialog.
 */
package com.mineto.ace.kjv.main;

import app.bible.ChapterNavigator;
import app.bible.CollectionUtils;
import app.bible.LabelUtils;
import app.bible.PinchZoomListener;
import app.bible.SwipeGestureListener;
import app.bible.ZoomableActivity;
import app.db.HighlightingTextSetter;
import bible.favorites.FavoritesDbHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.mineto.ace.kjv.R;

import java.util.List;

/**
 * The reader: one chapter of a book as a list of "C:V text" rows, scrolled to the verse.
 */
public class ActivityMain extends ZoomableActivity {
    private ChapterNavigator nav;
    private HighlightingTextSetter adapter;
    private ListView listView;
    private String bookKey;
    /**
     * The 1-based verse the list scrolls to, clamped to the chapter's row count.
     */
    private int verse = 1;
    /**
     * The text size when the current pinch began. endZoom compares against it to decide whether to
     * save.
     */
    private int zoomStartSize;
    private ActivityResultLauncher<Intent> bookPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listView = findViewById(R.id.chapter_list);
        nav = new ChapterNavigator(this);
        adapter = new HighlightingTextSetter(this);
        adapter.highlightStore = new FavoritesDbHelper(this);
        adapter.showHighlightIcon = true;
        adapter.highlightWords = prefs().getBoolean("show_red_letter", true);
        listView.setAdapter(adapter);
        applyScrollBarSettings(listView);
        zoomEnabled = true;
        GestureDetector detector = new GestureDetector(this, new SwipeGestureListener(this));
        listView.setOnTouchListener(new PinchZoomListener(this, detector));
        // Registered in onCreate, as AndroidX requires launchers to be registered before the
        // activity starts. A picked book opens at 1:1; a cancelled pick changes nothing.
        bookPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                openBook(result.getData().getStringExtra("key"), 1, 1);
            }
        });
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
    }

    private void readIntent(Intent intent) {
        String key = intent.getStringExtra("key");
        // Without a key extra, the position last saved by showChapter is reopened, defaulting to
        // book "01" at 1:1.
        if (key == null) {
            SharedPreferences prefs = prefs();
            openBook(prefs.getString("key", "01"), prefs.getInt("chapter", 1), prefs.getInt("subchapter", 1));
        } else {
            openBook(key, intent.getIntExtra("chapter", 1), intent.getIntExtra("subchapter", 1));
        }
    }

    /** Loads the book of that key (a one-digit key is padded) at the chapter and verse. */
    private void openBook(String key, int chapter, int verse) {
        key = key.trim();
        if (key.length() == 1) {
            key = "0" + key;
        }
        bookKey = key;
        nav.bookCode = key;
        nav.lines = null;
        nav.loadBook(this);
        // The chapter is reset to 0 before the request. If it is still 0 afterwards, the requested
        // chapter was not opened and chapter 1 is opened instead.
        nav.chapter = 0;
        nav.goToChapter(this, chapter);
        if (nav.chapter == 0) {
            nav.goToChapter(this, 1);
        }
        adapter.translation = bookKey;
        // The book number parsed from the key (for example "05" gives 5) is the single entry in
        // the list passed to loadRedWords.
        adapter.matches = CollectionUtils.asUnmodifiableList(new Integer[]{Integer.parseInt(bookKey)});
        adapter.loadRedWords(this, adapter.matches);
        // The requested verse is used only when the requested chapter is the one now open;
        // otherwise display starts at verse 1.
        showChapter(nav.chapter == chapter ? Math.max(verse, 1) : 1);
    }

    private void showChapter(int verse) {
        List rows = nav.fetchListForChapter();
        // For example, verse 40 in a 31-row chapter becomes 31, and an empty chapter gives 1.
        this.verse = Math.min(verse, Math.max(rows.size(), 1));
        adapter.setVerses(rows);
        adapter.notifyDataSetChanged();
        int position = this.verse - 1;
        // After the data change, the list lays out first; then it is scrolled to the verse.
        listView.post(() -> listView.setSelection(position));
        setTitle(LabelUtils.getNameByIndex(this, bookKey) + " " + nav.chapter);
        // Saved on every display, so readIntent can reopen this spot when started without extras.
        prefs().edit().putString("key", bookKey).putInt("chapter", nav.chapter).putInt("subchapter", this.verse).apply();
    }

    /** A right-to-left fling: the next chapter. */
    @Override
    public void onSwipeLeft() {
        nav.nextChapter();
        showChapter(1);
    }

    /** A left-to-right fling: the previous chapter. */
    @Override
    public void onSwipeRight() {
        nav.previousChapter();
        showChapter(1);
    }

    @Override
    public void beginZoom(float ratio) {
        // Checked before super.beginZoom runs, so only the first callback of a pinch records the
        // starting size.
        if (!isZooming()) {
            zoomStartSize = adapter.getTextSize();
        }
        // Each step scales the current size by the ratio, rounds it and clamps it to 10..100. For
        // example, 22 × 1.1 = 24.2 becomes 24.
        adapter.setTextSize(Math.max(10, Math.min(100, Math.round(adapter.getTextSize() * ratio))));
        adapter.notifyDataSetChanged();
        super.beginZoom(ratio);
    }

    @Override
    public void endZoom() {
        // Only a changed size is written, under the listTextSize key that the bookmark list also
        // reads as its fallback.
        if (adapter.getTextSize() != zoomStartSize) {
            prefs().edit().putInt("listTextSize", adapter.getTextSize()).apply();
        }
        super.endZoom();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reader_ot) {
            bookPicker.launch(new Intent(this, ActivitySelectOtBook.class));
        } else if (id == R.id.reader_nt) {
            bookPicker.launch(new Intent(this, ActivitySelectNtBook.class));
        } else if (id == R.id.reader_go_to) {
            EditText input = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.go_to_chapter).setView(input)
                    .setPositiveButton(R.string.KJV_OK, (dialog, which) -> {
                        // Whatever chapter the navigator lands on is shown from verse 1.
                        nav.goToChapterFromText(this, input.getText().toString());
                        showChapter(1);
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
