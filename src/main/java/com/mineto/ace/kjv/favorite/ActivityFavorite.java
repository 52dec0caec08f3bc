/*
 * Shows the user's saved favorite verses one page at a time, optionally narrowed to one volume or
 * by a tag search, and lets the user share, delete or open a selected entry in the main reader.
 * Each change of filter, page size or position updates the shared fields offset, volume,
 * itemsPerPage or searchText and then calls reloadVerses, which queues a LoadTask on the serial
 * executor. The task reads those fields, queries the favorites database in the background and
 * stores the page, total count and page numbers back on the activity. It then rebuilds the list,
 * subtitle, paging buttons and options menu on the main thread. Selecting a row opens either a
 * floating speed dial or a contextual action mode, and both route to the same share, delete and
 * open helpers.
 */
package com.mineto.ace.kjv.favorite;

import app.bible.LabelUtils;
import app.bible.ZoomableActivity;
import bible.favorites.Favorite;
import bible.favorites.FavoriteHighlighter;
import bible.favorites.FavoritesDbHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.main.ActivityMain;
import com.mineto.ace.kjv.share.VerseImageActivity;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps all paging state in instance fields that LoadTask reads and writes directly, so a load
 * uses whatever values are current when its background step runs.
 */
public class ActivityFavorite extends ZoomableActivity {
    /**
     * Starts at five rows per page and is replaced in onCreate by the stored page-size preference;
     * LoadTask divides by it, so it has to stay above zero.
     */
    public int itemsPerPage = 5;
    /**
     * One-based number of the page on screen, computed by LoadTask from offset and itemsPerPage.
     */
    private int currentPage;
    /**
     * Page count computed by LoadTask; it is zero when no favorites match, which disables the
     * page-jump menu item.
     */
    private int totalPages;
    /**
     * Number of favorites matching the current filter, copied from the repository's totalCount
     * after each page query; the Next button wraps around using it.
     */
    public int itemCount;
    /**
     * Zero-based index of the first favorite on the current page; page n starts at (n - 1) *
     * itemsPerPage.
     */
    public int offset = 0;
    /**
     * Volume filter passed to both page queries; the volume dialog stores a one-based list
     * position, and 0 is the starting value.
     */
    public int volume = 0;
    /**
     * Favorite objects for the page on screen; list row positions index into it, because
     * verseTexts is built from it in the same order.
     */
    public List verses;
    /**
     * Display strings for the same page, one per entry of verses, handed to the adapter; its size
     * tells the delete handler whether the page held a single row.
     */
    public List verseTexts;
    /**
     * Created lazily by getDbHelper and closed in onDestroy.
     */
    FavoritesDbHelper dbHelper;
    FavoriteHighlighter adapter;
    /**
     * Null whenever no contextual menu is open; both onDestroyActionMode and finishActionMode
     * reset it.
     */
    ActionMode actionMode;
    /**
     * Created in setupViews after the first load is queued; finishActionMode checks it for null
     * before hiding it.
     */
    SpeedDialView speedDial;
    /**
     * The same instance as dbHelper, assigned in onCreate; LoadTask queries through this field.
     */
    public FavoritesDbHelper repository;
    public ListView listView;
    /**
     * Tag search text; when it is shorter than two characters after trimming, no tag filter
     * applies and LoadTask uses the plain page query.
     */
    private String searchText;

    /**
     * Lists every volume name as a choice; choosing one filters the list to that volume and
     * returns to the first page.
     */
    private void showVolumeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.favorite_book_selection_title);
        List allVersion = LabelUtils.getAllNames(this);
        String[] bookNames = new String[allVersion.size()];
        allVersion.toArray(bookNames);
        builder.setItems(bookNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    // List position 0 maps to volume 1, so the stored volume is the one-based
                    // position in the name list.
                    volume = which + 1;
                    offset = 0;
                    reloadVerses();
                } else {
                    volume = 0;
                    offset = 0;
                    reloadVerses();
                }
                // Ends any selection, since the selected row index belongs to the page being
                // replaced.
                finishActionMode();
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        Dialog d = builder.create();
        d.show();
    }

    /**
     * Offers fixed page sizes and saves the choice as a string under the same key onCreate parses,
     * so the size carries over to the next start.
     */
    private void showPerPageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.itemsPerPage);
        final String[] values = {"2", "5", "8", "10", "12", "16", "20", "100", "200"};
        builder.setItems(values, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    itemsPerPage = Integer.parseInt(values[which]);
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_key),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_verse_per_page_for_bookmark_and_favorite", "" + itemsPerPage);
                    editor.apply();
                    // Goes back to the first page because the old offset need not be a multiple of
                    // the new size.
                    offset = 0;
                    reloadVerses();
                    finishActionMode();
                } catch (Exception e) {
                }
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        Dialog d = builder.create();
        d.show();
    }

    /**
     * Builds labels 1 to totalPages and turns the chosen label into an offset; page 3 at 5 per
     * page gives offset (3 - 1) * 5 = 10.
     */
    private void showJumpToPageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.jumpToPage), totalPages));
        List allPages = new ArrayList();
        for (int i = 1; i <= totalPages; i++) {
            allPages.add("" + i);
        }
        final String[] pageLabels = new String[allPages.size()];
        allPages.toArray(pageLabels);
        builder.setItems(pageLabels, (dialog, which) -> {
            Toast.makeText(this, pageLabels[which], Toast.LENGTH_SHORT).show();
            offset = (Integer.parseInt(pageLabels[which]) - 1) * itemsPerPage;
            reloadVerses();
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Contextual menu started from a row tap when the speed dial path is not taken; each action
     * applies to the selected favorite.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the items inflated
            // in onCreateActionMode stay as they are.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            int menuItemId = menuItem.getItemId();
            if (adapter == null || adapter.getVerses() == null) {
                return true;
            }
            List selectedItems = adapter.getSelectedItems();
            // The adapter keeps a list of selected positions; the last one is used, and position 0
            // is used when nothing is selected.
            int index = selectedItems.isEmpty() ? 0 : (Integer) selectedItems.get(selectedItems.size() - 1);//select last one
            final Favorite verse = (Favorite) verses.get(index);
            if (menuItemId == R.id.menuFavoriteShare) {
                Intent intent = new Intent(ActivityFavorite.this, VerseImageActivity.class);
                intent.putExtra("bookname", verse.getBookName());
                intent.putExtra("verse_text", verse.formatChapterTags());
                startActivity(intent);
                return true;
            }
            if (menuItemId == R.id.favorite_item_delete) {
                showDeleteDialog(verse);
                return true;
            }
            if (menuItemId == R.id.favorite_item_open) {
                openInMain(verse);
                // The reader is started first, then this activity finishes so it is removed from
                // the back stack.
                finish();
                return true;
            }
            if (menuItemId == R.id.favorite_item_share) {
                shareVerse(verse);
                return true;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection highlight and drops the reference, so the next row tap starts a
            // fresh action mode.
            adapter.getSelectedItems().clear();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.shared_favorite_context_item, menu);
            return true;
        }
    };

    /**
     * Writes the current volume, offset, page size, count and page numbers to shared preferences;
     * onDestroy calls it.
     */
    private void saveState() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_favorite_starting_volume", volume);
        editor.putInt("pref_favorite_current_offset", offset);
        editor.putInt("pref_favorite_items_per_page", itemsPerPage);
        editor.putInt("pref_favorite_items_count", itemCount);
        editor.putInt("pref_favorite_current_page", currentPage);
        editor.putInt("pref_favorite_total_page", totalPages);
        editor.apply();
    }

    // 绑定翻页按钮的事件处理器
    void setupPagingButtons() {
        // Both buttons wrap around: with 12 items at 5 per page (3 pages), Previous from offset 0
        // gives -5, which wraps to (3 - 1) * 5 = 10, and Next from offset 10 gives 15, which is at
        // least 12 and wraps to 0.
        ImageButton previousBtn = findViewById(R.id.btnPrevious);
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset -= itemsPerPage;
                if (offset < 0) {
                    offset = (totalPages - 1) * itemsPerPage;
                }
                reloadVerses();
            }
        });
        ImageButton nextBtn = findViewById(R.id.btnNext);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset += itemsPerPage;
                if (offset >= itemCount) {
                    offset = 0;
                }
                reloadVerses();
            }
        });
    }

    /**
     * The list does not change when this returns; it updates only after the queued task finishes
     * on the main thread.
     */
    public void reloadVerses() {
        // Reloads run one at a time in the order they were asked for, so the newest one lands last.
        LoadTask task = new LoadTask(this);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * Called once from onCreate after searchText is set, because the first reloadVerses here hands
     * the task a searchText to read in the background.
     */
    public void setupViews() {
        String label = getResources().getString(R.string.favorite);
        getSupportActionBar().setTitle(label);

        listView = findViewById(R.id.listView);
        adapter = new FavoriteHighlighter(this);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_key),
                Context.MODE_PRIVATE);
        boolean showRedWords = prefs.getBoolean("show_red_letter", true);
        // Red-letter highlighting follows the show_red_letter preference, on by default; LoadTask
        // loads highlight data only while it is on.
        adapter.highlightWords = showRedWords;
        // The first load is queued before the click listener and speed dial exist; its results are
        // applied later on the main thread, after this method has returned.
        reloadVerses();

        applyScrollBarSettings(listView);
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        //绑定分页按钮事件
        setupPagingButtons();

        // Tapping a selected row deselects it; tapping any other row replaces the selection with
        // that row, so this listener leaves at most one row selected.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int index, long l) {
                List selectedItems = adapter.getSelectedItems();
                if (selectedItems.contains((Integer) index)) {//如果已选中就取消
                    selectedItems.remove((Integer) index);
                    if (selectedItems.isEmpty()) {
                        finishActionMode();
                    }
                    // Redraws only the tapped row rather than the whole list.
                    adapter.getView(index, view, listView);
                    return;
                }
                selectedItems.clear();
                selectedItems.add((Integer) index);
                adapter.notifyDataSetChanged();
                // When this check holds, the speed dial is shown and opened and no action mode is
                // started.
                if (Build.VERSION.SDK_INT >= 3500) {
                    speedDial.setVisibility(View.VISIBLE);
                    speedDial.open();
                    return;
                }
                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback);
                }
                // The action mode title is the shortest prefix of the row text ending in digits, a
                // colon and one digit, e.g. "Genesis 1:1 In the beginning" gives "Genesis 1:1";
                // text with no such pattern is used whole.
                final String text = adapter.getItem(index).toString();
                Pattern pattern = Pattern.compile("^.*?\\d+:\\d");
                Matcher match = pattern.matcher(text);
                if (match.find()) {
                    String res = match.group();
                    actionMode.setTitle(res);
                } else {
                    actionMode.setTitle(text);
                }
                actionMode.invalidate();
            }
        };
        listView.setOnItemClickListener(itemClickListener);
        // The three speed dial actions use the same IDs that the action mode callback checks, so
        // both paths are handled by the same ID comparisons.
        speedDial = setupSpeedDialView(R.id.speedDial);
        speedDial.addActionItem(buildSpeedDialOption(
                R.id.favorite_item_share,
                android.R.drawable.ic_menu_share,
                R.string.share
        ));
        speedDial.addActionItem(buildSpeedDialOption(
                R.id.favorite_item_delete,
                android.R.drawable.ic_menu_delete,
                R.string.favorite_item_delete
        ));
        speedDial.addActionItem(buildSpeedDialOption(
                R.id.favorite_item_open,
                android.R.drawable.ic_menu_mylocation,
                R.string.open_in_main
        ));
        // Uses the same selected-row lookup and the same delete, open and share helpers as the
        // action mode callback; there is no image-share choice here.
        speedDial.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            @Override
            public boolean onActionSelected(SpeedDialActionItem speedDialActionItem) {
                int itemId = speedDialActionItem.getId();
                if (adapter == null || adapter.getVerses() == null) {
                    return false;
                }
                List selectedItems = adapter.getSelectedItems();
                int index = selectedItems.isEmpty() ? 0 : (Integer) selectedItems.get(selectedItems.size() - 1);//select last one
                final Favorite verse = (Favorite) verses.get(index);
                if (itemId == R.id.favorite_item_delete) {
                    showDeleteDialog(verse);
                } else if (itemId == R.id.favorite_item_open) {
                    openInMain(verse);
                    finish();
                } else if (itemId == R.id.favorite_item_share) {
                    shareVerse(verse);
                }
                return false;
            }
        });
    }

    /**
     * Hands the favorite's volume string, chapter and subchapter to ActivityMain under the keys
     * key, chapter and subchapter; CLEAR_TOP with SINGLE_TOP reuses an existing reader in the task
     * and removes activities above it.
     */
    void openInMain(Favorite verse) {
        String volume = verse.getVolume();
        int chapter = verse.getChapter();
        int subchapter = verse.getSubchapter();
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                .FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("key", volume);
        bundle.putInt("chapter", chapter);
        bundle.putInt("subchapter", subchapter);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Asks for confirmation, showing the favorite's reference in the title and its tags as the
     * message, before deleting it by ID.
     */
    void showDeleteDialog(final Favorite verse) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.favorite_item_delete) + " " + verse.formatReference());
        dialog.setMessage(verse.getTags());
        dialog.setNeutralButton(getString(R.string.favorite_item_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                try {
                    FavoritesDbHelper repo = getDbHelper();
                    repo.deleteById(verse.getId());
                    finishActionMode();
                    // If the deleted row was the only one on its page, step back a page: with
                    // offset 10 at 5 per page it becomes 5. A negative result wraps by adding
                    // itemCount, still the count from before the deletion, and is clamped at 0;
                    // offset 0 with one item gives -5 + 1 = -4, then 0.
                    if (verseTexts.size() == 1) {
                        offset -= itemsPerPage;
                        if (offset < 0) {
                            offset += itemCount;
                        }
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                    // Selected positions refer to the old page, so they are dropped before
                    // reloading.
                    adapter.getSelectedItems().clear();
                    reloadVerses();
                    Toast.makeText(ActivityFavorite.this,
                            getString(R.string.favorite_item_deleted),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any exception from the delete or the steps after it shows the failure toast
                    // instead of the success one.
                    Toast.makeText(ActivityFavorite.this,
                            getString(R.string.favorite_item_failed_delete),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Sends plain text through the system chooser, with the favorite's reference as the subject.
     */
    void shareVerse(Favorite verse) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_key),
                Context.MODE_PRIVATE);
        boolean withPromotionUrl = prefs.getBoolean("share_with_promotion_url", true);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, verse.formatReference());
        // With share_with_promotion_url on (the default) the URL string follows on a new line;
        // otherwise the url_no_promotion string is appended directly.
        String body = verse.formatWithBookAndTags() + (withPromotionUrl ? "\n" + getString(R.string.url) : getString(R.string.url_no_promotion));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    /**
     * Ends both selection interfaces: finishing the action mode also runs onDestroyActionMode,
     * which clears the selection, and the speed dial is hidden.
     */
    void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        if (speedDial != null) {
            speedDial.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the helper on first use; onCreate calls this before setupViews, so repository is set
     * before any load is queued.
     */
    public FavoritesDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new FavoritesDbHelper(this);
        }
        return dbHelper;
    }

    /**
     * Sets up the window and action bar, restores the page size, attaches the tag search watcher
     * and then builds the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 设置左上角的返回按钮为实际的返回
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        repository = getDbHelper();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_key),
                Context.MODE_PRIVATE);
        // The page size is stored as a string preference, defaulting to "5", and parsed here.
        itemsPerPage = Integer.parseInt(prefs.getString("pref_verse_per_page_for_bookmark_and_favorite", "5"));
        EditText filterText = findViewById(R.id.searchedBooks);
        if (filterText != null) {
            filterText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit returns to the first page before the reload.
                    offset = 0;
                    if (s == null || s.toString().trim().isEmpty()) {
                        searchText = "";
                        reloadVerses();
                    } else {
                        // A single non-blank character is treated like empty text, matching the
                        // length test in LoadTask.
                        if (s.toString().trim().length() <= 1) {
                            searchText = "";
                            reloadVerses();
                            return;
                        }
                        // The tag query binds the text as a parameter, so quotes stay as typed.
                        searchText = s.toString().trim();
                        reloadVerses();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        searchText = "";
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorite, menu);
        MenuItem mi = menu.findItem(R.id.menuFavoritePage);
        // The page jump is disabled while there are no pages. Each finished load rebuilds the menu.
        mi.setEnabled(totalPages != 0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the database helper before saving state; an error from close is ignored so saveState
     * still runs.
     */
    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Exception e) {
            }
        }
        Log.d("ActivityFavorite", "onDestroy");
        saveState();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 点击返回图标事件
            case android.R.id.home:
                finish();
                break;
            case R.id.menuFavoriteVolume:
                showVolumeDialog();
                break;
            case R.id.menuFavoritePerPage:
                showPerPageDialog();
                break;
            case R.id.menuFavoritePage:
                showJumpToPageDialog();
                break;
        }
        // Every menu action rebuilds the menu, so the page-jump item's enabled state follows the
        // latest totalPages.
        supportInvalidateOptionsMenu();
        return false;
    }

    /**
     * Loads one page of favorites off the main thread and applies it on the main thread, holding
     * the activity only through a WeakReference and reading and writing its fields directly.
     */
    private static class LoadTask extends AsyncTask {
        private final WeakReference activityRef;

        LoadTask(ActivityFavorite ctlg) {
            activityRef = new WeakReference(ctlg);
        }

        /**
         * Chooses the plain page query or the tag query from searchText, stores the page and total
         * count on the activity, then derives the page numbers.
         */
        protected Void loadVerses(Void... voids) {
            String stext = ((ActivityFavorite) activityRef.get()).searchText;
            if (stext == null || stext.trim().isEmpty() || stext.trim().length() == 1) {
                ((ActivityFavorite) activityRef.get()).verses = ((ActivityFavorite) activityRef.get())
                        .repository.getPage(((ActivityFavorite) activityRef.get()).volume,
                                ((ActivityFavorite) activityRef.get()).itemsPerPage,
                                ((ActivityFavorite) activityRef.get()).offset);
                ((ActivityFavorite) activityRef.get()).itemCount = ((ActivityFavorite) activityRef.get()).repository.totalCount;
            } else {
                ((ActivityFavorite) activityRef.get()).verses = ((ActivityFavorite) activityRef.get()).repository
                        .getPageByTag(((ActivityFavorite) activityRef.get()).volume,
                                ((ActivityFavorite) activityRef.get()).itemsPerPage,
                                ((ActivityFavorite) activityRef.get()).offset,
                                stext);
                ((ActivityFavorite) activityRef.get()).itemCount = ((ActivityFavorite) activityRef.get()).repository.totalCount;
            }
            // Ceiling division for the page count: 12 items at 5 per page gives fullPages = 2, 2*5 !=
            // 12, so totalPages = 3; 10 items gives exactly 2. itemsPerPage must not be zero or
            // this divides by zero.
            final int fullPages = ((ActivityFavorite) activityRef.get()).itemCount / ((ActivityFavorite) activityRef.get()).itemsPerPage;
            if (((ActivityFavorite) activityRef.get()).itemsPerPage * fullPages ==
                    ((ActivityFavorite) activityRef.get()).itemCount) {
                ((ActivityFavorite) activityRef.get()).totalPages = fullPages;
            } else {
                ((ActivityFavorite) activityRef.get()).totalPages = fullPages + 1;
            }
            // The current page is offset / itemsPerPage plus one when offset is a multiple of the
            // page size, so offset 10 at 5 per page gives page 3; otherwise two is added, so
            // offset 7 at 5 per page gives 1 + 2 = 3.
            final int bar = ((ActivityFavorite) activityRef.get()).offset /
                    ((ActivityFavorite) activityRef.get()).itemsPerPage;
            if (((ActivityFavorite) activityRef.get()).itemsPerPage * bar ==
                    ((ActivityFavorite) activityRef.get()).offset) {
                ((ActivityFavorite) activityRef.get()).currentPage = bar + 1;
            } else {
                ((ActivityFavorite) activityRef.get()).currentPage = bar + 2;
            }
            return null;
        }

        /**
         * Runs on the main thread with the loaded page and rebuilds everything that depends on it.
         */
        protected void showResults(Void voids) {
            super.onPostExecute(voids);
            // pageDetail is formatted with the current and total page, e.g. 3 and 3, and shown as
            // the action bar subtitle.
            final String pageStatus =
                    String.format(((ActivityFavorite) activityRef.get()).getString(R.string.pageDetail),
                            ((ActivityFavorite) activityRef.get()).currentPage,
                            ((ActivityFavorite) activityRef.get()).totalPages);
            ((ActivityFavorite) activityRef.get()).getSupportActionBar().setSubtitle(pageStatus);
            // Passes one volume number per favorite, parsed from its volume string, so the adapter
            // can load red-letter data for the volumes on this page.
            if (((ActivityFavorite) activityRef.get()).adapter.highlightWords) {
                List volumes = new ArrayList();
                for (Favorite o : (List<Favorite>) ((ActivityFavorite) activityRef.get()).verses) {
                    volumes.add(Integer.parseInt(((Favorite) o).getVolume()));
                }
                ((ActivityFavorite) activityRef.get()).adapter.loadRedWords(((ActivityFavorite) activityRef.get()), volumes);
            }
            ((ActivityFavorite) activityRef.get()).verseTexts = new ArrayList(
                    ((ActivityFavorite) activityRef.get()).verses.size()
            );
            // Builds one display string per favorite, keeping the order of verses so row positions
            // map back to Favorite objects.
            for (Object o : ((ActivityFavorite) activityRef.get()).verses) {
                ((ActivityFavorite) activityRef.get()).verseTexts.add(((Favorite) o).formatWithBookAndTags());
            }
            ((ActivityFavorite) activityRef.get()).adapter.setVerses(
                    ((ActivityFavorite) activityRef.get()).verseTexts);
            View mPreviousBtn = ((ActivityFavorite) activityRef.get()).findViewById(R.id.btnPrevious);
            View mNextBtn = ((ActivityFavorite) activityRef.get()).findViewById(R.id.btnNext);
            // Both paging buttons are hidden when the page is empty and shown otherwise.
            if (((ActivityFavorite) activityRef.get()).verseTexts == null ||
                    ((ActivityFavorite) activityRef.get()).verseTexts.isEmpty()) {
                mPreviousBtn.setVisibility(View.INVISIBLE);
                mNextBtn.setVisibility(View.INVISIBLE);
            } else {
                mPreviousBtn.setVisibility(View.VISIBLE);
                mNextBtn.setVisibility(View.VISIBLE);
            }
            ((ActivityFavorite) activityRef.get()).listView
                    .setAdapter(((ActivityFavorite) activityRef.get()).adapter);
            ((ActivityFavorite) activityRef.get()).supportInvalidateOptionsMenu();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadVerses((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Void) result);
        }

        /**
         * Runs on the main thread before each load and closes any open action mode, because its
         * selection points into the page about to be replaced.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (((ActivityFavorite) activityRef.get()).actionMode != null) {
                ((ActivityFavorite) activityRef.get()).actionMode.finish();
                ((ActivityFavorite) activityRef.get()).actionMode = null;
            }

            super.onPreExecute();
        }
    }
}
