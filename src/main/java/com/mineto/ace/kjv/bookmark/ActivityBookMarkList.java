/*
 * Lists bookmarks one fixed-size page at a time through BookmarksDbHelper.page. The start of the
 * current page is kept in offset. The list reloads on every resume, so a note edited in
 * ActivityBookMarkAdder shows on return. Tapping a row offers to open the verse in ActivityMain,
 * edit its note, or delete it.
 */
package com.mineto.ace.kjv.bookmark;

import app.bible.LabelUtils;
import app.bible.ZoomableActivity;
import app.schedule.HighlightFormatter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.main.ActivityMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved bookmarks, a page at a time; a row opens in the reader, is edited or is deleted.
 */
public class ActivityBookMarkList extends ZoomableActivity {
    private BookmarksDbHelper db;
    private HighlightFormatter adapter;
    /**
     * Same order and length as the lines handed to the adapter, so a clicked position selects the
     * row behind it. Each row is {id, volume key, chapter, verse, text, note}.
     */
    private List<Object[]> rows = new ArrayList<>();
    /**
     * Start index of the shown page. It starts at 0 and every change keeps it a multiple of
     * perPage.
     */
    private int offset;
    private int perPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_list);
        setTitle(R.string.bookmarks);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
        // The page size is a string preference, parsed once here, with a default of 5.
        perPage = Integer.parseInt(prefs.getString("pref_verse_per_page_for_bookmark_and_favorite", "5"));
        db = new BookmarksDbHelper(this);
        adapter = new HighlightFormatter(this);
        // A listTextSize passed in the intent wins; otherwise the saved size is used, falling back
        // to 22.
        adapter.setTextSize(getIntent().getIntExtra("listTextSize", prefs.getInt("listTextSize", 22)));
        adapter.highlightWords = prefs.getBoolean("show_red_letter", true);
        adapter.loadRedWords(this, Arrays.asList(40, 41, 42, 43, 44, 46, 47, 54, 66));
        ListView list = findViewById(R.id.bookmark_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> showActions(rows.get(position)));
        findViewById(R.id.bookmark_previous).setOnClickListener(v -> turnPage(-perPage));
        findViewById(R.id.bookmark_next).setOnClickListener(v -> turnPage(perPage));
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    /** Moves a page back or forward, wrapping at both ends. */
    private void turnPage(int step) {
        int total = db.count();
        offset += step;
        // Paging wraps at both ends. With 12 bookmarks and perPage 5, "next" from offset 10 gives
        // 15, which is at least 12, so it wraps to 0. "Previous" from 0 gives -5, which jumps to
        // (11 / 5) * 5 = 10, the start of the last page.
        if (offset >= total) {
            offset = 0;
        } else if (offset < 0) {
            offset = Math.max(0, (total - 1) / perPage * perPage);
        }
        load();
    }

    private void load() {
        rows = db.page(perPage, offset);
        List<String> lines = new ArrayList<>();
        for (Object[] row : rows) {
            String name = LabelUtils.getNameByIndex(this, (String) row[1]);
            // Each line reads "Name  C:V  text", with the note appended only when it is non-empty.
            lines.add(name + "  " + row[2] + ":" + row[3] + "  " + row[4] + (row[5] == null || ((String) row[5]).isEmpty() ? "" : "  " + row[5]));
        }
        adapter.setVerses(lines);
        adapter.notifyDataSetChanged();
        findViewById(R.id.bookmark_empty).setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
        // Page numbers are 1-based and the page total rounds up. For example, offset 10 with 12
        // rows and perPage 5 shows page 3 of 3. An empty table still reads as page 1 of 1.
        getSupportActionBar().setSubtitle(getString(R.string.pageDetail, offset / perPage + 1, Math.max(1, (db.count() + perPage - 1) / perPage)));
    }

    private void showActions(Object[] row) {
        String[] actions = {getString(R.string.open_in_main), getString(R.string.edit), getString(R.string.favorite_item_delete)};
        new AlertDialog.Builder(this).setItems(actions, (dialog, which) -> {
            if (which == 0) {
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                // With CLEAR_TOP and SINGLE_TOP, a reader already in the stack is reused. It gets
                // these key, chapter and subchapter extras through onNewIntent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("key", (String) row[1]);
                bundle.putInt("chapter", (Integer) row[2]);
                bundle.putInt("subchapter", (Integer) row[3]);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (which == 1) {
                Intent intent = new Intent(this, ActivityBookMarkAdder.class);
                // The row is rebuilt into the "C:V text" form the adder shows. The id and note
                // select and prefill the row to change.
                intent.putExtra("text", row[2] + ":" + row[3] + " " + row[4]);
                intent.putExtra("volume", LabelUtils.getNameByIndex(this, (String) row[1]));
                intent.putExtra("volumekey", (String) row[1]);
                intent.putExtra("updating", true);
                intent.putExtra("id", (Long) row[0]);
                intent.putExtra("note", (String) row[5]);
                startActivity(intent);
            } else {
                db.delete((Long) row[0]);
                // If the delete emptied the last page, the offset steps back one page. For
                // example, with 11 rows at offset 10, deleting leaves 10 rows; 10 ≥ 10, so offset
                // becomes 5.
                if (offset >= db.count()) {
                    offset = Math.max(0, offset - perPage);
                }
                load();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        // One helper serves every load and is closed only here.
        db.close();
        super.onDestroy();
    }
}
