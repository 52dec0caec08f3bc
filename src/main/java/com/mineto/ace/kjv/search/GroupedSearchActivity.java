/*
 * Shows search result lines in a list where each book's lines sit under a header that stays pinned
 * at the top while its group scrolls. The result lines and the query arrive as intent extras and
 * go to GroupedSearchAdapter. The activity also serves as the StickyHeaderDecoration's
 * HeaderAdapter: it answers which positions are headers and binds the pinned header through the
 * adapter. Tapping rows toggles a selection that opens a contextual bar, whose show-in-reader
 * action opens the reader at the last selected verse. The options menu switches to the flat result
 * list and hands over the same lines and query.
 */
package com.mineto.ace.kjv.search;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.main.ActivityMain;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Search results grouped by book under sticky book headers.
 */
public class GroupedSearchActivity extends ZoomableActivity
        implements GroupedSearchAdapter.OnItemClickListener, StickyHeaderDecoration.HeaderAdapter {
    private GroupedSearchAdapter adapter;
    /**
     * Result lines as received. Each must start with its book number followed by a space, because
     * bookNumbers and goToReader parse that prefix.
     */
    private ArrayList<String> lines;
    private String query;
    /**
     * Non-null only while the contextual bar is shown. onDestroyActionMode resets it so that the
     * next selection starts a new bar.
     */
    private ActionMode actionMode;

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The shared verse context menu is reused, minus its share, e-mail and copy actions.
            mode.getMenuInflater().inflate(R.menu.ctx_bible_menu, menu);
            menu.removeItem(R.id.menu_share);
            menu.removeItem(R.id.menu_email);
            menu.removeItem(R.id.menu_copy);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing changes between invalidations, so false tells the framework the menu was not
            // updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_show_in_question_view) {
                goToReader();
            }
            // Every action, handled or not, closes the bar. Through onDestroyActionMode this also
            // clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouped_search);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without the extra the screen still opens, showing an empty list titled with 0 results.
        lines = getIntent().getStringArrayListExtra("search_results");
        if (lines == null) {
            lines = new ArrayList<>();
        }
        query = getIntent().getStringExtra("search_target");
        // A null query becomes an empty string for the adapter, while the raw query is forwarded
        // unchanged when switching to the list view.
        adapter = new GroupedSearchAdapter(this, query == null ? "" : query);
        adapter.setData(lines);
        adapter.setOnItemClickListener(this);
        // Red-letter mode is on unless turned off in the settings, and the adapter is given only
        // the books that occur in the results.
        if (prefs().getBoolean("show_red_letter", true)) {
            adapter.setRedLetterEnabled(true);
            adapter.loadRedLetterFiles(this, bookNumbers());
        }
        FastScrollRecyclerView recyclerView = findViewById(R.id.grouped_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The decoration calls back into this activity's HeaderAdapter methods to draw the pinned
        // header.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(this));
        setTitle(lines.size() + " " + getString(R.string.results));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
    }

    /** The distinct book numbers of the result lines, in their order. */
    private ArrayList<Integer> bookNumbers() {
        ArrayList<Integer> books = new ArrayList<>();
        for (String line : lines) {
            // The text before the first space is taken as the book number, so "43 ..." gives 43.
            // The contains check keeps first-seen order and skips repeats, so lines from books 43,
            // 43, 44 give [43, 44].
            Integer book = Integer.valueOf(line.substring(0, line.indexOf(' ')).trim());
            if (!books.contains(book)) {
                books.add(book);
            }
        }
        return books;
    }

    @Override
    public void onItemClick(int position, String line) {
        // Toggles the tapped position. remove is passed an Integer object, so it removes that
        // value rather than the element at that index, and when nothing was removed the position
        // is added instead.
        List selected = adapter.getSelectedItems();
        if (!selected.remove(Integer.valueOf(position))) {
            selected.add(position);
        }
        // An empty selection ends the bar. Otherwise the bar is started once, and its title
        // follows the line tapped last.
        if (selected.isEmpty()) {
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            Matcher m = BibleConstants.versePattern.matcher(line);
            // The title is the line up to the end of its first verse-reference match, or the whole
            // line when nothing matches.
            actionMode.setTitle(m.find() ? line.substring(0, m.end()) : line);
        }
    }

    private void goToReader() {
        List selected = adapter.getSelectedItems();
        // Takes the last element of the selection, the position toggled on most recently. This
        // action is only reachable while the selection is non-empty.
        String line = (String) adapter.getItem((Integer) selected.get(selected.size() - 1));
        Matcher m = BibleConstants.versePattern.matcher(line);
        // A line without a reference leaves the screen as it is.
        if (!m.find()) {
            return;
        }
        Intent intent = new Intent(this, ActivityMain.class);
        // With CLEAR_TOP and SINGLE_TOP, an ActivityMain already in the task is brought forward
        // and receives this intent, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The text before the match is the book number, zero-padded to two digits, so 1 becomes
        // "01" and 43 stays "43". Groups 1 and 2 are the chapter and verse numbers.
        intent.putExtra("key", String.format("%02d", Integer.parseInt(line.substring(0, m.start()).trim())));
        intent.putExtra("chapter", Integer.parseInt(m.group(1)));
        intent.putExtra("subchapter", Integer.parseInt(m.group(2)));
        startActivity(intent);
        // This screen closes so that Back from the reader does not return to it.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_menu, menu);
        // Here the grouping item reads as a switch back to the flat list.
        menu.findItem(R.id.menu_grouping).setTitle("Show List");
        menu.removeItem(R.id.menu_search_button);
        menu.removeItem(R.id.menu_share_all);
        menu.removeItem(R.id.menu_copy_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_grouping) {
            // Saving false records the choice of the flat list before the screen is replaced.
            prefs().edit().putBoolean(BibleConstants.prefShowSearchGrouping, false).apply();
            Intent intent = new Intent(this, ActivitySearchResultList.class);
            intent.putStringArrayListExtra("search_results", lines);
            intent.putIntegerArrayListExtra("SEARCH_RESULT_KEYS", bookNumbers());
            intent.putExtra("search_target", query);
            // The text size is passed through, defaulting to 22 when this screen was opened
            // without it.
            intent.putExtra("listTextSize", getIntent().getIntExtra("listTextSize", 22));
            startActivity(intent);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean isHeader(int position) {
        // The adapter's view type 0 marks a book header row.
        return adapter.getItemViewType(position) == 0;
    }

    @Override
    public int getHeaderPosition(int position) {
        // Walks back to the nearest header at or before position: with headers at 0 and 5,
        // position 7 gives 5. The walk stops at 0 even when row 0 is not a header.
        while (position > 0 && !isHeader(position)) {
            position--;
        }
        return position;
    }

    @Override
    public int getHeaderLayoutId(int headerPosition) {
        // Every group uses the same header layout, whatever the position.
        return R.layout.search_group_header;
    }

    @Override
    public void bindHeader(View view, int position) {
        // Wraps the pinned view in a HeaderViewHolder and binds it with the adapter's own header
        // binding, so it shows the same book title as the header row at that position.
        adapter.onBindViewHolder(new GroupedSearchAdapter.HeaderViewHolder(view), position);
    }
}
