/*
 * Shows a list of verse search results received by intent and lets the user select verses and act
 * on them. onCreate builds a book-name list indexed by book number and reads the results, the
 * search text and the text size from the intent. It also configures a SearchListAdapter, whose
 * section cache holds the selected row positions. onItemClick toggles a tapped row in that cache
 * and then shows either the secondary speed dial or a support action mode, depending on a check of
 * SDK_INT against 3500. Dial, action mode and options menu actions all go through
 * handlePrimaryAction, which works on the whole result list, or handleSecondaryAction, which works
 * on the selected rows.
 */
package com.mineto.ace.kjv.search;

import app.bible.BibleConstants;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import app.bible.ZoomableActivity;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.main.ActivityMain;
import com.mineto.ace.kjv.share.VerseImageActivity;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

public class ActivitySearchResultList extends ZoomableActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private SearchListAdapter adapter;
    /**
     * The search text from the intent. It appears in share subjects and is passed on to a new
     * search or to the grouped view.
     */
    private String searchTarget = "";
    private int textSize;
    /**
     * Book names with a placeholder at index 0, so book number n sits at index n.
     */
    private ArrayList bookNames;
    /**
     * Result strings from the intent. Each starts with a book number and a space, followed by a
     * chapter:verse reference and the text.
     */
    private List results;

    SpeedDialView primaryDial;
    SpeedDialView secondaryDial;

    /**
     * Non-null only while the support action mode is shown, which happens on the branch where
     * SDK_INT is below 3500.
     */
    private ActionMode actionMode;

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the bar is closed, every row is deselected and the list is redrawn. The
            // reference is then dropped so that the next tap starts a new mode.
            adapter.getSectionCache().clear();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int actionId = item.getItemId();
            return handleSecondaryAction(actionId);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.ctx_bible_menu, menu);
            return true;
        }
    };

    /**
     * Called when the last selected row is deselected. It hides the secondary dial on one branch,
     * or ends the action mode on the other.
     */
    void dismissSelection() {
        if (Build.VERSION.SDK_INT >= 3500) {
            if (secondaryDial != null) {
                secondaryDial.setVisibility(View.INVISIBLE);
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Looks up android.R.id.list on first use and caches the result.
     */
    protected ListView findListView() {
        if (listView == null) {
            listView = findViewById(android.R.id.list);
        }
        return listView;
    }

    /**
     * Runs an action on the selection and returns the value that onActionItemClicked passes on.
     * Go-to and share use only the last entry of the section cache, which is the latest tap. Copy
     * and email use every selected row.
     */
    boolean handleSecondaryAction(int actionId) {
        List selection = adapter.getSectionCache();
        if (selection.isEmpty()) {
            // With nothing selected, no action runs and true is returned.
            return true;
        }
        Integer selectedItemIndex = (Integer) selection.get(selection.size() - 1);
        String item = (String) results.get(selectedItemIndex);
        Matcher m1 = BibleConstants.versePattern.matcher(item);
        String bookKeyText;
        String bookKey;
        int bookNumber;
        int chapter;
        int subchapter;
        // For "43 3:16 text", the text before the reference gives bookNumber 43 and bookKey "43",
        // while book 5 would give "05". If the pattern does not match, false is returned before
        // any action runs, including clear.
        if (m1.find()) {
            bookKeyText = item.substring(0, m1.start()).trim();
            chapter = Integer.parseInt(Objects.requireNonNull(m1.group(1)));
            subchapter = Integer.parseInt(Objects.requireNonNull(m1.group(2)));
            bookNumber = Integer.parseInt(bookKeyText);
            bookKey = bookNumber > 9 ? "" + bookNumber : "0" + bookNumber;
        } else {
            return false;
        }
        List selectedItemsList = adapter.getSectionCache();
        List<Integer> newSelectedItemsList = new ArrayList<>(selectedItemsList);
        // A sorted copy, so copied or emailed verses come out in list order rather than tap order.
        Collections.sort(newSelectedItemsList);

        if (actionId == R.id.menu_clear) {
            adapter.getSectionCache().clear();
            adapter.notifyDataSetChanged();
            if (actionMode != null) {
                actionMode.finish();
            }

            if (Build.VERSION.SDK_INT >= 3500) {
                if (secondaryDial != null) {
                    secondaryDial.close();
                    secondaryDial.setVisibility(View.INVISIBLE);
                }
            }

        } else if (actionId == R.id.menu_show_in_question_view) {

            Intent intent = new Intent(this, ActivityMain.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front, which then
            // receives the book key, chapter and verse as extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle extras = new Bundle();
            extras.putString("key", bookKey);
            extras.putInt("chapter", chapter);
            extras.putInt("subchapter", subchapter);
            intent.putExtras(extras);
            startActivity(intent);
            finish();

        } else if (actionId == R.id.menu_share) {
            Intent intent = new Intent(ActivitySearchResultList.this, VerseImageActivity.class);
            intent.putExtra("bookname", (String) bookNames.get(bookNumber));
            // The book number is removed from the result text so that only the reference and verse
            // reach the image screen. This branch returns true, while the other actions return
            // false.
            intent.putExtra("verse_text", item.replaceFirst(bookKeyText, "").trim());
            startActivity(intent);
            return true;
        } else if (actionId == R.id.menu_copy) {
            // copy selected text in search result to clipboard
            StringBuilder buff = new StringBuilder();
            for (Integer index : newSelectedItemsList) {
                String line = (String) results.get(index);
                int idx = line.indexOf(" ");
                String key = line.substring(0, idx);
                // Each line becomes the book name, a space, the text after the number, and three
                // spaces as a separator. The final trim removes the last separator.
                buff.append(bookNames.get(Integer.parseInt(key)));
                buff.append(" ");
                buff.append(line.substring(idx));
                buff.append("   ");
            }
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Bible Verse", buff.toString().trim());
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), getString(R.string.verse_text_copied), Toast.LENGTH_SHORT).show();
        } else if (actionId == R.id.menu_email) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), 0);
            // An unset preference counts as true. The share link follows two newlines, while the
            // other link is appended directly.
            boolean shareWithPromotionUrl = pref.getBoolean("share_with_promotion_url", true);

            StringBuilder buff = new StringBuilder();

            for (Integer idx : newSelectedItemsList) {
                String line = (String) results.get(idx);
                int index = line.indexOf(" ");
                String key = line.substring(0, index);
                buff.append(bookNames.get(Integer.parseInt(key)));
                buff.append(" ");
                buff.append(line.substring(index));
                buff.append("   ");
            }

            String textToShare = buff.toString().trim();

            // The subject and text are the same whether one row or several are selected.
            if (selection.size() > 1) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.verse_subject_bible_verse_search, searchTarget));
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare + (shareWithPromotionUrl ? "\n\n" + getString(R.string.share_content_share_web_url) : getString(R.string.share_content_visit_web_url)));
            } else {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.verse_subject_bible_verse_search, searchTarget));
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare + (shareWithPromotionUrl ? "\n\n" + getString(R.string.share_content_share_web_url) : getString(R.string.share_content_visit_web_url)));
            }

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_activity_title)));

            // Closing the bar after sharing also clears the selection, through
            // onDestroyActionMode.
            if (actionMode != null) {
                actionMode.finish();
            }

        }

        return false;
    }

    /**
     * Runs actions on the whole result list. It is called from the primary dial and from every
     * options menu item.
     */
    void handlePrimaryAction(int actionId) {
        if (actionId == android.R.id.home) {
            finish();
        } else if (actionId == R.id.menu_search_button) {
            // new search button
            // goto ActivitySearch.class
            Intent intent = new Intent(this, ActivitySearch.class);
            intent.putExtra("listTextSize", textSize);
            intent.putExtra("search_target", searchTarget);
            startActivity(intent);
            finish();
        } else if (actionId == R.id.menu_share_all) {

            // Takes the items from the adapter attached to the list view. Each line ends with
            // three spaces and a newline.
            ListAdapter lsa = ((ListView) findListView()).getAdapter();
            SearchListAdapter slap = (SearchListAdapter) lsa;
            List list = slap.getItems();
            StringBuilder buff = new StringBuilder(5000);

            for (Object item : list) {
                String line = (String) item;
                int i = line.indexOf(" ");
                String key = line.substring(0, i);
                buff.append(bookNames.get(Integer.valueOf(key)));
                buff.append(" ");
                buff.append(line.substring(i));
                buff.append("   \n");
            }
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Bible Verse", buff.toString().trim());
            clipboardManager.setPrimaryClip(clip);
            // The combined text goes to the clipboard and also to a share chooser whose subject
            // holds the search text.
            Toast.makeText(getApplicationContext(), R.string.copy_text, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_all_subject) + searchTarget + "\"\n\n");

            SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), 0);
            boolean shareWithPromotionUrl = pref.getBoolean("share_with_promotion_url", true);
            String textToShare = buff.toString().trim() + (shareWithPromotionUrl ? "\n\n" + getString(R.string.share_content_share_web_url) : getString(R.string.share_content_visit_web_url));

            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(Intent.createChooser(intent, getString(R.string.share_activity_title)));

        } else if (actionId == R.id.menu_copy_all) {
            // copy all to clipboard - use adapter list
            List list = results;

            StringBuilder buff = new StringBuilder(5000);
            for (Object item : list) {
                String line = (String) item;
                int i = line.indexOf(" ");
                String key = line.substring(0, i);
                buff.append(bookNames.get(Integer.valueOf(key)));
                buff.append(" ");
                buff.append(line.substring(i));
                buff.append("   \n");
            }

            // Copy all appends the visit link after a blank line, whatever the promotion
            // preference holds.
            String finalText = buff.append("\n").append(getString(R.string.share_content_visit_web_url)).toString();

            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Bible Verse", finalText.trim());
            if (clipboardManager != null) clipboardManager.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), R.string.copy_text, Toast.LENGTH_SHORT).show();
        } else if (actionId == R.id.menu_grouping) {
            // set search grouping to true

            SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), 0);
            SharedPreferences.Editor editor = pref.edit();
            // The grouping preference is stored as true before the grouped view opens, and this
            // screen then finishes.
            editor.putBoolean(BibleConstants.prefShowSearchGrouping, true);
            editor.apply();

            Intent intent = new Intent(getApplicationContext(), GroupedSearchActivity.class);
            // Copied into an ArrayList because putStringArrayListExtra takes that type.
            ArrayList result = new ArrayList(results);
            intent.putStringArrayListExtra("search_results", result);
            intent.putExtra("search_target", searchTarget);
            intent.putExtra("listTextSize", textSize);
            startActivity(intent);

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_results);

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // add old testament key names array
        bookNames = new ArrayList();
        bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.oldtestamentbooks)));

        // add new testament book name array
        bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.newtestamentbooks)));

        // add value to index 0 to avoid array index out of bounds exception
        bookNames.add(0, "Book_Names");

        Intent intent = getIntent();

        // Defaults to 22 when the extra is missing. It is passed on to any search or grouped view
        // started from here.
        textSize = intent.getIntExtra("listTextSize", 22);

        results = intent.getStringArrayListExtra("search_results");
        searchTarget = intent.getStringExtra("search_target");

        SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), 0);
        boolean redLetterDisplay = pref.getBoolean("show_red_letter", true);

        adapter = new SearchListAdapter(this, searchTarget);
        adapter.redLetterEnabled = redLetterDisplay;
        Log.d("adapter.showRedLetter", adapter.redLetterEnabled + "");

        // Red-letter data is loaded only when the preference is on (it defaults to true), using
        // the SEARCH_RESULT_KEYS positions from the same intent.
        if (adapter.redLetterEnabled) {
            ArrayList<Integer> positions = intent.getIntegerArrayListExtra("SEARCH_RESULT_KEYS");
            adapter.loadRedLetterMap(this, positions);
        }

        adapter.setItems(results);
        adapter.setItemLayoutId(R.layout.list_detailed_list_item);
        adapter.setTextSize(textSize);

        ListView lst = findListView();
        lst.requestFocus();
        // The list uses single choice mode, while the multiple selection is tracked separately in
        // the adapter's section cache.
        lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        applyScrollBarSettings(lst);

        String results_found_message = results.size() + " " + getString(R.string.results);
        actionBar.setTitle(results_found_message);

        lst.setAdapter(adapter);

        lst.setOnItemClickListener(this);

        // Returning true consumes long presses, so they trigger nothing else.
        lst.setOnItemLongClickListener((parent, view, position, id) -> {
            return true;
        });

        // speed dial setup
        primaryDial = setupSpeedDialView(R.id.speedDial);
        secondaryDial = setupSpeedDialView(R.id.speedDial2);

        // On this branch both dials are used and the action mode is not. Otherwise both dials are
        // hidden.
        if (Build.VERSION.SDK_INT >= 3500) {
            primaryDial.setVisibility(View.VISIBLE);
            secondaryDial.setVisibility(View.INVISIBLE);
            primaryDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
                @Override
                public boolean onMainActionSelected() {
                    return false;
                }

                @Override
                public void onToggleChanged(boolean open) {
                    if (open) {
                        // Opening one dial closes the other, so only one is expanded at a time.
                        secondaryDial.close();
                    }
                }
            });

            secondaryDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
                @Override
                public boolean onMainActionSelected() {
                    return false;
                }

                @Override
                public void onToggleChanged(boolean open) {
                    if (open) {
                        primaryDial.close();
                    }
                }
            });

            primaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_search_button, R.drawable.ic_baseline_search_24, R.string.speedial_search));
            primaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_share_all, android.R.drawable.ic_menu_share, R.string.speedial_share));
            primaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_copy_all, R.drawable.ic_baseline_content_copy_24, R.string.speedial_copy_all));

            secondaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_show_in_question_view, android.R.drawable.ic_menu_mylocation, R.string.speedial_go_to));
            secondaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_email, android.R.drawable.ic_menu_share, R.string.speedial_share));
            secondaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_copy, R.drawable.ic_baseline_content_copy_24, R.string.speedial_copy));
            secondaryDial.addActionItem(
                    buildSpeedDialOption(R.id.menu_clear, R.drawable.ic_clear_black_24dp, R.string.speedial_clear));

            // Only the three ids added to this dial are routed, and any other id is ignored.
            primaryDial.setOnActionSelectedListener(actionItem -> {
                if (actionItem.getId() == R.id.menu_search_button) {
                    handlePrimaryAction(actionItem.getId());
                } else if (actionItem.getId() == R.id.menu_share_all) {
                    handlePrimaryAction(actionItem.getId());
                } else if (actionItem.getId() == R.id.menu_copy_all) {
                    handlePrimaryAction(actionItem.getId());
                }
                return false;
            });

            // Only clear, go-to, email and copy are routed to handleSecondaryAction from this
            // dial.
            secondaryDial.setOnActionSelectedListener(actionItem -> {
                if (actionItem.getId() == R.id.menu_clear) {
                    handleSecondaryAction(actionItem.getId());
                } else if (actionItem.getId() == R.id.menu_show_in_question_view) {
                    handleSecondaryAction(actionItem.getId());
                } else if (actionItem.getId() == R.id.menu_email) {
                    handleSecondaryAction(actionItem.getId());
                } else if (actionItem.getId() == R.id.menu_copy) {
                    handleSecondaryAction(actionItem.getId());
                }

                return false;
            });
        } else {
            primaryDial.setVisibility(View.GONE);
            secondaryDial.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.global_menu, menu);

        MenuItem grouping = menu.findItem(R.id.menu_grouping);
        // The title is set in code, replacing the one in the menu resource.
        grouping.setTitle("Show Grouping");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        if (primaryDial != null) {
            primaryDial.close();
        }
        List selectedItemsList = adapter.getSectionCache();

        if (selectedItemsList.contains(position)) {
            // The cast to Integer makes List.remove drop the matching value rather than the
            // element at that index.
            selectedItemsList.remove((Integer) position);
            if (selectedItemsList.isEmpty()) {
                dismissSelection();
            } else {
                if (Build.VERSION.SDK_INT >= 3500) {
                    if (secondaryDial != null) {
                        secondaryDial.setVisibility(View.VISIBLE);
                        secondaryDial.open();
                    }
                } else {
                    if (actionMode != null) {
                        Integer selectedIndex = (Integer) selectedItemsList.get(selectedItemsList.size() - 1);
                        String item = (String) adapter.getItems().get(selectedIndex);
                        Matcher m2 = BibleConstants.versePattern.matcher(item.trim());
                        if (m2.find()) {
                            // The bar title becomes the text up to the end of the reference, for
                            // example "43 3:16".
                            actionMode.setTitle(item.substring(0, m2.end()));
                        } else {
                            actionMode.setTitle(item);
                        }
                    }
                }
            }
        } else {
            // Appended at the end, so the last entry is always the latest tap that go-to and share
            // read.
            selectedItemsList.add(position);
            if (Build.VERSION.SDK_INT >= 3500) {
                if (secondaryDial != null) {
                    secondaryDial.setVisibility(View.VISIBLE);
                    secondaryDial.open();
                }
            } else {
                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback);
                }
                actionMode.invalidate();
                String item = (String) adapter.getItems().get(position);
                Matcher m2 = BibleConstants.versePattern.matcher(item.trim());
                if (m2.find()) {
                    actionMode.setTitle(item.substring(0, m2.end()));
                } else {
                    actionMode.setTitle(item);
                }
            }
        }
        // Rebinds the tapped row's view so that it shows its new selection state right away.
        adapter.getView(position, view, findListView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home, goes through handlePrimaryAction before the default
        // handling runs.
        handlePrimaryAction(item.getItemId());
        return super.onOptionsItemSelected(item);
    }
}
