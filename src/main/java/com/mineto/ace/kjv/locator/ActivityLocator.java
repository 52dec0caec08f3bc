/*
 * Lets the user pick a book, chapter and verse with separate Old and New Testament spinners and
 * open that place in ActivityMain, and keeps a sorted quick list of saved references stored in
 * SharedPreferences under "locate_enlist". onCreate reads the intent's "key", "chapter" and
 * "subchapter" extras, then loadEnlist fills the in-memory list and initViews wires the spinners,
 * list, buttons and speed dial. A book spinner selection fills the chapter spinner from resource
 * chapter counts and loads verse-count lines from an asset, and a chapter selection then fills the
 * verse spinner from those lines. Selecting a row in the quick list shows either the speed dial or
 * a contextual action bar, and both route "go to" and "remove" to handleActionItem. A voice search
 * path creates a SpeechRecognizer after requesting audio permission.
 */
package com.mineto.ace.kjv.locator;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.main.ActivityMain;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import app.bible.BibleContentAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityLocator extends ZoomableActivity {
    private Spinner otBookSpinner;
    private Spinner ntBookSpinner;
    private Spinner chapterSpinner;
    private ArrayAdapter ntBookAdapter;
    private ArrayAdapter otBookAdapter;
    private ArrayAdapter chapterAdapter;
    private ArrayAdapter verseAdapter;
    private SpeechRecognizer speechRecognizer;
    private final int itemLayoutId = R.layout.simple_spinner_item;
    private ImageButton addButton;
    private Spinner verseSpinner;
    /**
     * Book key from the launching intent's "key" extra; setupSpinners parses it as an integer, and
     * the search button reuses it unchanged when the chosen book equals it.
     */
    private String bookKey;
    /**
     * Starting chapter and verse from the intent, defaulting to 1; setupSpinners turns them into
     * zero-based pending indexes, and the verse spinner listener keeps verse updated as the user
     * picks.
     */
    private int chapter;
    private int verse;
    private List otBookList;
    private List ntBookList;
    /**
     * Zero-based chapter to select the next time a book listener refills the chapter spinner; the
     * listener resets it to 0, so only the first fill honours the intent's chapter.
     */
    private int pendingChapterIndex;
    /**
     * Zero-based verse the chapter listener selects after refilling the verse spinner, then resets
     * to 0.
     */
    private int pendingVerseIndex;
    /**
     * Number of Old Testament names; book numbers up to this value are OT positions, and NT
     * spinner position p maps to book number otBookCount + p.
     */
    private int otBookCount;
    private String[] ntBookNames;
    private String[] otBookNames;
    private boolean firstRun = true;
    /**
     * Entries have the form "key   BookName   chapter-verse" with three-space separators, are kept
     * sorted by enlistComparator, and list row i always shows enlisted.get(i) because the adapter
     * is rebuilt from this list in the same order.
     */
    public List enlisted = new ArrayList();
    private BibleContentAdapter selectionAdapter;
    private ListView listView;
    SpeedDialView speedDial;
    /**
     * Asset lines for the currently chosen book, colon-separated; chapterSelectedListener reads
     * the chapter from field 1 and its verse count from field 2.
     */
    private List verseList;
    /**
     * Overwritten in onCreate from the "pref_max_quick_locator_list" preference before any entry
     * is added.
     */
    private int maxEnlisted = 20;
    /**
     * Non-null while the contextual action bar is shown; onDestroyActionMode and finishActionMode
     * set it back to null so the next selection starts a new one.
     */
    private ActionMode actionMode;

    /**
     * Request codes that tie onActivityResult and onRequestPermissionsResult callbacks back to the
     * speech features.
     */
    private static final int STT_REQ_CODE_TV = 12;
    private static final int STT_REQ_CODE_SPEECH_INPUT = 120;

    /**
     * Maps a 1-based book number to its name: numbers up to the OT array length index that array,
     * larger ones index the NT array at bookNumber - otLength - 1, so with N OT names, N + 1 gives
     * the first NT name.
     */
    public String bookNameAt(int bookNumber) {
        String[] otNames = getResources().getStringArray(R.array.bible_book_names);
        String[] ntNames;
        if (bookNumber < otNames.length + 1) {
            return otNames[bookNumber - 1];
        }
        ntNames = getResources().getStringArray(R.array.nt_bible_book_names);
        return ntNames[bookNumber - otNames.length - 1];
    }

    /**
     * Adds an entry and persists the whole list; the trim loop removes from the end until size is
     * maxEnlisted - 1, so with a limit of 10 and 10 entries one is dropped and the insert brings
     * the size back to 10.
     */
    private void addToEnlist(String name) {
        if (enlisted.size() >= maxEnlisted) {
            while (enlisted.size() >= maxEnlisted) {
                // Because the list is kept sorted, the entries dropped are the ones with the
                // highest book, chapter and verse.
                enlisted.remove(enlisted.size() - 1);
            }
        }


        // Insert position does not matter, since the sort right after places the entry by book,
        // chapter and verse.
        enlisted.add(0, name);
        Collections.sort(enlisted, enlistComparator);
        // Rebuilds the stored value as "###entry1###entry2", the separator loadEnlist splits on
        // and the removal regex relies on.
        StringBuilder stored = new StringBuilder(1024);
        for (int i = 0; i < enlisted.size(); i++) {
            stored.append("###" + enlisted.get(i));
        }
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("locate_enlist", stored.toString());
        // apply writes asynchronously; the in-memory list is already updated, so the UI does not
        // wait on it.
        editor.apply();

    }

    /**
     * Orders entries by book number, then chapter, then verse, parsed from the entry text; any
     * entry that fails to parse compares as equal.
     */
    private final Comparator enlistComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            String s0 = (String) o1;
            String s1 = (String) o2;

            try {
                // Splitting "5   X   3-16" on three spaces gives ["5", "X", "3-16"], so field 0 is
                // the book number and field 2 splits on "-" into chapter 3 and verse 16.
                String[] lineParts0 = s0.split("   ");
                String lastOfLine0 = lineParts0[2].trim();
                String[] cv0 = lastOfLine0.split("-");
                int book0 = Integer.parseInt(lineParts0[0].trim());
                int chapter0 = Integer.parseInt(cv0[0]);
                int verse0 = Integer.parseInt(cv0[1]);

                String[] lineParts1 = s1.split("   ");
                String lastOfLine1 = lineParts1[2].trim();
                String[] cv1 = lastOfLine1.split("-");
                int book1 = Integer.parseInt(lineParts1[0].trim());
                int chapter1 = Integer.parseInt(cv1[0]);
                int verse1 = Integer.parseInt(cv1[1]);

                if (book0 < book1) return -1;
                if (book0 > book1) return 1;
                if (book0 == book1) {
                    if (chapter0 < chapter1) return -1;
                    if (chapter0 > chapter1) return 1;
                    if (chapter0 == chapter1) {
                        if (verse0 < verse1) return -1;
                        if (verse0 > verse1) return 1;
                    }
                }
            } catch (Exception e) {
            }

            // Reached for equal references and when parsing throws, so malformed entries keep
            // their relative order under the stable sort.
            return 0;
        }
    };

    /**
     * Sets up the speed dial with "go to" and "remove" actions and the quick-list ListView, whose
     * rows show getEnlistReferences (entries without their leading key).
     */
    private void setupListAndDial() {
        speedDial = setupSpeedDialView(R.id.sdvActivityLocatorSpeedDial);
        speedDial.addActionItem(buildSpeedDialOption(R.id.sdi_goto, android.R.drawable.ic_menu_mylocation, R.string.sdi_locat));
        speedDial.addActionItem(buildSpeedDialOption(R.id.sdi_remove, R.drawable.ic_menu_delete, R.string.sdi_remove));
        speedDial.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            @Override
            public boolean onActionSelected(SpeedDialActionItem actionItem) {
                // Speed dial ids are the same ones handleActionItem checks for, so both the dial
                // and the action bar share one handler.
                return handleActionItem(actionItem.getId());
            }
        });

        selectionAdapter = new BibleContentAdapter(this);
        selectionAdapter.setVerses(getEnlistReferences());
        selectionAdapter.setItemLayoutId(R.layout.simple_list_item_1);
        listView = findViewById(R.id.locaterVerseList);
        listView.setAdapter(selectionAdapter);
        listView.requestFocus();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setVerticalScrollBarEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A click on the selected row deselects it; a click on any other row replaces the
                // selection, so at most one row is selected at a time.
                List selection = selectionAdapter.getSelectedItems();
                if (selection.contains(Integer.valueOf(i))) {
                    // toggle off
                    selection.remove(Integer.valueOf(i));
                    selectionAdapter.setSelectedItems(selection);
                    selectionAdapter.getView(i, view, listView);// refreshing list item
                    // Once nothing is selected, both the action bar and the speed dial are
                    // dismissed, because their actions need a selected entry.
                    if (selection.isEmpty()) {
                        finishActionMode();
                        speedDial.close();
                        speedDial.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // toggle on
                    selection.clear();
                    selection.add(Integer.valueOf(i));
                    selectionAdapter.setSelectedItems(selection);
                    selectionAdapter.notifyDataSetChanged();
                    selectionAdapter.getView(i, view, listView);// refreshing list item
                    TextView tv = view.findViewById(android.R.id.text1);
                    CharSequence item = tv.getText();
                    // The row text is matched against versePattern so the action bar title can be
                    // built from its chapter and verse groups.
                    Matcher mp = BibleConstants.versePattern.matcher(item);
                    if (Build.VERSION.SDK_INT >= 3500) {
                        speedDial.setVisibility(View.VISIBLE);
                        speedDial.open(true);

                    } else {
                        // The action bar is started once and reused for later selections; its
                        // title is the book name cut to five characters plus group 1 ":" group 2,
                        // or the whole row text when the pattern does not match.
                        if (actionMode == null) {
                            actionMode = startSupportActionMode(actionModeCallback);
                        }
                        if (mp.find()) {
                            int start = mp.start();
                            String bookName = item.toString().substring(0, start).trim();
                            bookName = bookName.substring(0, Math.min(bookName.length(), 5));
                            actionMode.setTitle(bookName.trim() + " " + mp.group(1) + ":" + mp.group(2));
                        } else {
                            actionMode.setTitle(item);
                        }
                    }
                }

            }
        });

    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Menu item ids from this menu reach handleActionItem, which acts only on sdi_goto and
            // sdi_remove and otherwise just returns true.
            mode.getMenuInflater().inflate(R.menu.actionmode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return handleActionItem(item.getItemId());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the bar, by the user or by finish(), also clears the row highlight so list
            // and bar stay in step.
            selectionAdapter.getSelectedItems().clear();
            selectionAdapter.notifyDataSetChanged();
            actionMode = null;
        }
    };

    /**
     * Builds the four spinner adapters, attaches listeners and preselects the intent's book,
     * chapter and verse.
     */
    private void setupSpinners() {
        // The verse spinner starts with only "1" until the chapter listener fills it with the real
        // count.
        ArrayList verseNumbers = new ArrayList();
        verseNumbers.add("1");
        verseAdapter = createCenteredAdapter(verseNumbers);
        verseSpinner.setAdapter(verseAdapter);

        // Position 0 of each book spinner is a prompt, so OT positions equal book numbers and NT
        // positions are offsets past otBookCount.
        otBookList = new ArrayList();
        otBookList.add(0, getResources().getString(R.string.select_a_book_ot_text));
        otBookList.addAll(Arrays.asList(otBookNames));
        ntBookList = new ArrayList();
        ntBookList.add(0, getResources().getString(R.string.select_a_book_nt_text));
        ntBookList.addAll(Arrays.asList(ntBookNames));
        // Each adapter gets its own copy, so adapter changes never reach otBookList or ntBookList.
        otBookAdapter = createCenteredAdapter(new ArrayList(otBookList));
        ntBookAdapter = createCenteredAdapter(new ArrayList(ntBookList));

        ArrayList chapterList = new ArrayList();
        otBookSpinner.setAdapter(otBookAdapter);
        ntBookSpinner.setAdapter(ntBookAdapter);
        chapterAdapter = createCenteredAdapter(chapterList);
        chapterSpinner.setAdapter(chapterAdapter);

        verseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions are zero-based, so position 0 is verse 1; choosing a verse
                // also clears any quick-list selection.
                verse = i + 1;
                selectionAdapter.getSelectedItems().clear();
                selectionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        chapterSpinner.setOnItemSelectedListener(chapterSelectedListener);
        // The pending indexes are set before the book is selected because the book and chapter
        // listeners consume them when they refill their spinners.
        pendingChapterIndex = chapter - 1;
        pendingVerseIndex = verse - 1;
        otBookSpinner.setOnItemSelectedListener(bookSelectedListener);
        ntBookSpinner.setOnItemSelectedListener(ntBookSelectedListener);
        // A key of 5 selects OT position 5 when 5 is at most otBookCount; a key of otBookCount + 3
        // selects NT position 3, and the other spinner goes back to its prompt.
        int bookNumber = Integer.parseInt(bookKey);
        if (bookNumber <= otBookCount) {

            otBookSpinner.setSelection(bookNumber);
            ntBookSpinner.setSelection(0);

        } else {

            ntBookSpinner.setSelection(bookNumber - otBookCount);
            otBookSpinner.setSelection(0);
        }
        // These selections are applied only when the adapter already holds that many items;
        // otherwise the pending indexes do the job in the listeners.
        if (chapterAdapter.getCount() >= chapter) {
            chapterSpinner.setSelection(chapter - 1);
        }

        if (verseAdapter.getCount() >= verse) {
            verseSpinner.setSelection(verse - 1);
        }

    }

    /**
     * Adapter whose closed view and dropdown rows are centered; if the row view is not a TextView
     * the cast fails and the default gravity is kept.
     */
    private ArrayAdapter createCenteredAdapter(ArrayList items) {
        return new ArrayAdapter(this, R.layout.simple_spinner_item,items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                try {
                    ((TextView) view).setGravity(Gravity.CENTER);
                } catch (Exception e) {
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                try {
                    ((TextView) view).setGravity(Gravity.CENTER);
                } catch (Exception e) {
                }

                return view;
            }
        };
    }

    /**
     * Replaces the adapter contents with items in order; a null array leaves it empty, and callers
     * notify the adapter afterwards.
     */
    private void replaceAdapterItems(String[] items, ArrayAdapter adapter) {
        adapter.clear();
        if (items != null) {
            for (String item : items) {
                adapter.insert(item, adapter.getCount());

            }
        }
    }

    private void initViews() {
        // The name arrays and otBookCount must be loaded before locateFromText, which searches
        // them.
        otBookNames = getResources().getStringArray(R.array.bible_book_names);
        ntBookNames = getResources().getStringArray(R.array.nt_bible_book_names);
        otBookCount = otBookNames.length;

        Intent intent = getIntent();
        if (intent != null) {
            // An "input_text" extra is resolved first and may open a chapter and finish this
            // activity before the views below are wired.
            if (intent.hasExtra("input_text")) {
                locateFromText(intent.getStringExtra("input_text"));
            }
        }
        otBookSpinner = this.findViewById(R.id.otBookSpinner);
        ntBookSpinner = this.findViewById(R.id.ntBookSpinner);
        chapterSpinner = this.findViewById(R.id.chapterSpinner);
        verseSpinner = this.findViewById(R.id.verseSpinner);
        setupSpinners();
        setupListAndDial();
        addButton = this.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Book number comes from whichever book spinner is past its prompt: the OT
                // position, or otBookCount plus the NT position; with neither chosen the click
                // does nothing.
                int key = 0;
                if (otBookSpinner.getSelectedItemPosition() > 0) {
                    key = otBookSpinner.getSelectedItemPosition();
                } else if (ntBookSpinner.getSelectedItemPosition() > 0) {
                    key = otBookCount + ntBookSpinner.getSelectedItemPosition();
                } else {
                    return;
                }
                int chapter0;
                int verse0;
                // check whether it's the same book or another book
                if (key == Integer.parseInt(bookKey)) {
                    chapter0 = Integer.parseInt("" + chapterSpinner.getSelectedItem());
                    verse0 = Integer.parseInt(verseSpinner.getSelectedItem() + "");

                } else {
                    chapter0 = Integer.parseInt("" + chapterSpinner.getSelectedItem());
                    verse0 = Integer.parseInt(verseSpinner.getSelectedItem() + "");
                }
                // For book 5 named X at chapter 3 verse 16 the entry is "5   X   3-16"; the key
                // stays unpadded here, while openChapter callers pad it to two digits.
                String bookName = bookNameAt(key);
                String line = bookName + "   " + chapter0 + "-" + verse0;
                String entry = key + "   " + line;
                // Duplicate entries are ignored, so adding the same reference twice leaves the
                // list unchanged.
                if (!enlisted.contains(entry)) {
                    Log.d("ActivityLocator", "line is :" + entry);
                    addToEnlist(entry);

                    selectionAdapter.setVerses(getEnlistReferences());
                    // The index is looked up after addToEnlist has sorted, so it points at the
                    // entry's final row.
                    int index = enlisted.indexOf(entry);
                    selectionAdapter.getSelectedItems().clear();
                    selectionAdapter.getSelectedItems().add(Integer.valueOf(index));
                    if (Build.VERSION.SDK_INT >= 3500) {
                        speedDial.setVisibility(View.VISIBLE);
                        speedDial.open(true);

                    } else {
                        if (actionMode == null) {
                            actionMode = startSupportActionMode(actionModeCallback);
                        }
                        // Book names longer than five characters are cut so the action bar title
                        // stays short.
                        if (bookName.length() > 5) {
                            actionMode.setTitle(bookName.substring(0, 5) + " " + chapter0 + ":" + verse0);
                        } else {
                            actionMode.setTitle(bookName + " " + chapter0 + ":" + verse0);
                        }
                    }
                    selectionAdapter.notifyDataSetChanged();

                }
            }
        });

        ImageButton removeButton = this.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection the button asks to clear the whole list; otherwise it removes
                // the selected entry from memory and from the stored string.
                List<Integer> selection = selectionAdapter.getSelectedItems();
                if (selection.isEmpty()) {
                    confirmClearEnlisted();
                } else {
                    String toRemove = (String) enlisted.get(selection.get(selection.size() - 1));
                    enlisted.remove(toRemove);
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    String enlistStr = prefs.getString("locate_enlist", "");
                    // Removes the whole entry from the stored string, from its "###" prefix to the
                    // next one, which keeps it consistent with the in-memory removal.
                    enlistStr = enlistStr.replaceFirst(Pattern.quote("###" + toRemove) + "(?=###|$)", "");
                    editor.putString("locate_enlist", enlistStr);
                    editor.apply();

                    selectionAdapter.setVerses(getEnlistReferences());
                    selectionAdapter.notifyDataSetChanged();
                    // Finishing the bar also clears the selection through onDestroyActionMode,
                    // since the removed row's index is no longer valid.
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    Toast.makeText(getApplicationContext(), toRemove + getString(R.string.actionbar_title_removed), Toast.LENGTH_LONG).show();
                }

            }
        });

// go to chapter button
        ImageButton searchButton = this.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no quick-list selection it opens the spinner choice; with one it opens the
                // selected entry.
                List<Integer> selection = selectionAdapter.getSelectedItems();
                if (selection.isEmpty()) {
                    String key = "0";
                    if (otBookSpinner.getSelectedItemPosition() > 0) {
                        key = "" + otBookSpinner.getSelectedItemPosition();
                    } else if (ntBookSpinner.getSelectedItemPosition() > 0) {
                        key = "" + (otBookCount + ntBookSpinner.getSelectedItemPosition());
                    } else {
                        return;
                    }
                    int chapter0 = 1;
                    int verse0 = 1;
                    try {
                        // When the chosen book equals the intent's book, bookKey is passed
                        // unchanged; otherwise keys below 10 are padded, so 7 becomes "07".
                        if (Integer.parseInt(key) == Integer.parseInt(bookKey)) {
                            chapter0 = Integer.parseInt("" + chapterSpinner.getSelectedItem());
                            verse0 = Integer.parseInt(verseSpinner.getSelectedItem() + "");
                            openChapter(bookKey, chapter0, verse0);

                        } else {
                            if (Integer.parseInt(key) < 10) {
                                key = "0" + key;
                            }
                            chapter0 = Integer.parseInt("" + chapterSpinner.getSelectedItem());
                            verse0 = Integer.parseInt(verseSpinner.getSelectedItem() + "");


                            openChapter(key, chapter0, verse0);
                        }
                    } catch (Exception e) {
                        // Any failure, such as a spinner with no selected item, returns
                        // RESULT_CANCELED and closes the activity.
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                } else {
                    // Parsing "5   X   3-16": the key is the text before the first three spaces,
                    // the rest after the next three spaces is "3-16", giving key "05", chapter 3
                    // and verse 16.
                    String line = (String) enlisted.get(selection.get(0));
                    int boundary = line.trim().indexOf("   ");
                    String key = line.substring(0, boundary).trim();
                    String reference = line.substring(boundary).trim();
                    reference = reference.substring(reference.indexOf("   ")).trim();
                    String[] lines = reference.split("-");
                    key = (key.length() >= 2 ? "" : "0") + key;
                    int chapter0, verse0;
                    // A reference with no "-" opens verse 1 of the parsed chapter, and unparsable
                    // parts fall back to 1.
                    if (lines.length > 1) {
                        try {
                            chapter0 = Integer.parseInt(lines[0]);
                        } catch (Exception e) {
                            chapter0 = 1;

                        }
                        try {

                            verse0 = Integer.parseInt(lines[1]);
                        } catch (Exception e) {
                            verse0 = 1;
                        }
                    } else {
                        chapter0 = Integer.parseInt(lines[0]);
                        verse0 = 1;
                    }
                    Toast.makeText(getApplicationContext(), "locating " + line, Toast.LENGTH_SHORT).show();
                    openChapter(key, chapter0, verse0);
                }
            }
        });


    }

    /**
     * OT book choice: position 0 is the prompt and is ignored; otherwise the NT spinner is reset
     * to its prompt so only one testament holds a book.
     */
    private final AdapterView.OnItemSelectedListener bookSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i > 0) {
                ntBookSpinner.setSelection(0);
                verseList = loadOtVerseLines(i);
                int[] cs = getResources().getIntArray(R.array.ot_chapter_list);
                // ot_chapter_list is indexed from 0 while spinner positions start at 1 after the
                // prompt, hence i - 1.
                int chapterCount = cs[i - 1];
                String[] chapNums = new String[chapterCount];
                for (int j = 0; j < chapterCount; j++) {
                    chapNums[j] = "" + (j + 1);
                }
                replaceAdapterItems(chapNums, chapterAdapter);
                chapterAdapter.notifyDataSetChanged();
                // Applies the intent's chapter on the first fill; resetting to 0 makes later book
                // changes start at chapter 1.
                chapterSpinner.setSelection(pendingChapterIndex);
                pendingChapterIndex = 0;

                selectionAdapter.getSelectedItems().clear();// unselect when book or chapter is changed
                selectionAdapter.notifyDataSetChanged();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * NT counterpart of bookSelectedListener; its asset prefix is the unpadded sum of position and
     * otBookCount.
     */
    private final AdapterView.OnItemSelectedListener ntBookSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i > 0) {
                otBookSpinner.setSelection(0);
                verseList = loadNtVerseLines(otBookCount, i);
                int[] cs = getResources().getIntArray(R.array.nt_chapter_list);
                int chapterCount = cs[i - 1];
                String[] chapNums = new String[chapterCount];
                for (int j = 0; j < chapterCount; j++) {
                    chapNums[j] = "" + (j + 1);
                }
                replaceAdapterItems(chapNums, chapterAdapter);
                chapterAdapter.notifyDataSetChanged();
                chapterSpinner.setSelection(pendingChapterIndex);
                pendingChapterIndex = 0;

                selectionAdapter.getSelectedItems().clear();// unselect when book or chapter is changed
                selectionAdapter.notifyDataSetChanged();

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Looks up the selected chapter's verse count in verseList: a line such as "05:3:22" gives
     * chapter 3 twenty-two verses, and with no matching line the count stays 1.
     */
    private final AdapterView.OnItemSelectedListener chapterSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedItem = chapterSpinner.getSelectedItem().toString();
            String maxVerses = "1";
            Iterator iterator = verseList.iterator();
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                String[] lines = s.split(":");
                if (lines.length > 2) {
                    // Lines with fewer than three colon fields are skipped, and the first match
                    // stops the search.
                    if (lines[1].equalsIgnoreCase(selectedItem)) {
                        maxVerses = lines[2];
                        break;
                    }
                }
            }
            // The count becomes the verse numbers 1 to verseCount, matching the verse = position +
            // 1 rule in the verse listener.
            int verseCount = Integer.parseInt(maxVerses);
            String[] verseNums = new String[verseCount];
            for (int j = 0; j < verseCount; j++) {
                verseNums[j] = "" + (j + 1);
            }
            replaceAdapterItems(verseNums, verseAdapter);
            verseAdapter.notifyDataSetChanged();
            // Applies the verse carried in from the intent once; later chapter changes start at
            // verse 1.
            verseSpinner.setSelection(pendingVerseIndex);
            pendingVerseIndex = 0;
            selectionAdapter.getSelectedItems().clear();// unselect when book or chapter is changed
            selectionAdapter.notifyDataSetChanged();


        }

        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Rebuilds enlisted from the stored "###"-joined string; the empty piece before the first
     * "###" and any blank pieces are skipped, and the result is sorted.
     */
    private void loadEnlist() {
        enlisted.clear();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
        String enlistStr = prefs.getString("locate_enlist", "");
        Log.d("ActivityLocator", "enlistStr :" + enlistStr);
        String[] enlistArr = enlistStr.split("###");
        for (int i = 0; i < enlistArr.length; i++) {
            String verse = enlistArr[i];
            if (verse != null) {
                if (!verse.trim().equalsIgnoreCase("")) {
                    enlisted.add(verse);
                }
            }


        }
        Collections.sort(enlisted, enlistComparator);


    }

    /**
     * Drops each entry's leading key, so "5   X   3-16" becomes "X   3-16"; an entry without three
     * spaces makes substring throw, which getEnlistReferences handles.
     */
    private List toReferenceList(List lines) {
        List refs = new ArrayList();


        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            refs.add(line.substring(line.indexOf("   ")).trim());
        }
        return refs;
    }

    /**
     * Fallback lookup by abbreviation: every map key starting with the given prefix contributes
     * its full name, so "1" matches all keys beginning with "1".
     */
    private List findBookNamesByPrefix(String prefix) {
        List books = new ArrayList();

        Map abbreviationToBookMap = new HashMap();
        abbreviationToBookMap.put("gen", "Genesis");
        abbreviationToBookMap.put("exo", "Exodus");
        abbreviationToBookMap.put("lev", "Leviticus");
        abbreviationToBookMap.put("num", "Numbers");
        abbreviationToBookMap.put("deu", "Deuteronomy");
        abbreviationToBookMap.put("jos", "Joshua");
        abbreviationToBookMap.put("jud", "Judges");
        abbreviationToBookMap.put("rut", "Ruth");
        abbreviationToBookMap.put("1sa", "1 Samuel");
        abbreviationToBookMap.put("2sa", "2 Samuel");
        abbreviationToBookMap.put("1ki", "1 Kings");
        abbreviationToBookMap.put("2ki", "2 Kings");
        abbreviationToBookMap.put("1ch", "1 Chronicles");
        abbreviationToBookMap.put("2ch", "2 Chronicles");
        abbreviationToBookMap.put("ezr", "Ezra");
        abbreviationToBookMap.put("neh", "Nehemiah");
        abbreviationToBookMap.put("est", "Esther");
        abbreviationToBookMap.put("job", "Job");
        abbreviationToBookMap.put("psa", "Psalms");
        abbreviationToBookMap.put("pro", "Proverbs");
        abbreviationToBookMap.put("ecc", "Ecclesiastes");
        abbreviationToBookMap.put("son", "Song of Solomon");
        abbreviationToBookMap.put("isa", "Isaiah");
        abbreviationToBookMap.put("jer", "Jeremiah");
        abbreviationToBookMap.put("lam", "Lamentations");
        abbreviationToBookMap.put("eze", "Ezekiel");
        abbreviationToBookMap.put("dan", "Daniel");
        abbreviationToBookMap.put("hos", "Hosea");
        abbreviationToBookMap.put("joe", "Joel");
        abbreviationToBookMap.put("amo", "Amos");
        abbreviationToBookMap.put("oba", "Obadiah");
        abbreviationToBookMap.put("jon", "Jonah");
        abbreviationToBookMap.put("mic", "Micah");
        abbreviationToBookMap.put("nah", "Nahum");
        abbreviationToBookMap.put("hab", "Habakkuk");
        abbreviationToBookMap.put("zep", "Zephaniah");
        abbreviationToBookMap.put("hag", "Haggai");
        abbreviationToBookMap.put("zec", "Zechariah");
        abbreviationToBookMap.put("mal", "Malachi");
        abbreviationToBookMap.put("mat", "Matthew");
        abbreviationToBookMap.put("mar", "Mark");
        abbreviationToBookMap.put("luk", "Luke");
        abbreviationToBookMap.put("joh", "John");
        abbreviationToBookMap.put("act", "Acts");
        abbreviationToBookMap.put("rom", "Romans");
        abbreviationToBookMap.put("1co", "1 Corinthians");
        abbreviationToBookMap.put("2co", "2 Corinthians");
        abbreviationToBookMap.put("gal", "Galatians");
        abbreviationToBookMap.put("eph", "Ephesians");
        abbreviationToBookMap.put("phi", "Philippians");
        abbreviationToBookMap.put("col", "Colossians");
        abbreviationToBookMap.put("1th", "1 Thessalonians");
        abbreviationToBookMap.put("2th", "2 Thessalonians");
        abbreviationToBookMap.put("1ti", "1 Timothy");
        abbreviationToBookMap.put("2ti", "2 Timothy");
        abbreviationToBookMap.put("tit", "Titus");
        abbreviationToBookMap.put("phm", "Philemon");
        abbreviationToBookMap.put("heb", "Hebrews");
        abbreviationToBookMap.put("jam", "James");
        abbreviationToBookMap.put("1pe", "1 Peter");
        abbreviationToBookMap.put("2pe", "2 Peter");
        abbreviationToBookMap.put("1jo", "1 John");
        abbreviationToBookMap.put("2jo", "2 John");
        abbreviationToBookMap.put("3jo", "3 John");
        abbreviationToBookMap.put("jud", "Jude");
        abbreviationToBookMap.put("rev", "Revelation");


        // HashMap iteration order is unspecified, so the order of several matches can vary; the
        // names are later looked up in the resource arrays by exact text.
        Iterator iterator = abbreviationToBookMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            String key = (String) entry.getKey();
            if (key.startsWith(prefix)) {
                books.add(entry.getValue());
            }
        }

        return books;
    }

    /**
     * Parses free text split on colons and whitespace: "3:16" opens chapter 3 verse 16 of bookKey,
     * while a non-numeric first token such as "john" triggers a book search and any later tokens
     * are ignored.
     */
    private void locateFromText(String input) {
        String[] parts = input.split("[:\\s]");
        int chapter = 1;
        int verse = 1;

        if (parts.length >= 1) {
            try {
                chapter = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                String searchFor = parts[0].toLowerCase();
                List foundBookNames = new ArrayList();


// Search OT book names
                for (int i = 0; i < otBookNames.length; i++) {
                    String bookName = otBookNames[i].toLowerCase();
                    // A substring match is enough, so "sam" matches every book name containing it.
                    if (bookName.startsWith(searchFor) || bookName.contains(searchFor)) {
                        foundBookNames.add(otBookNames[i]);
                    }
                }

// Search NT book names
                for (int i = 0; i < ntBookNames.length; i++) {
                    String bookName = ntBookNames[i].toLowerCase();
                    if (bookName.startsWith(searchFor) || bookName.contains(searchFor)) {
                        foundBookNames.add(ntBookNames[i]);
                    }
                }
                // The abbreviation table is consulted only when no resource name contains the
                // text.
                if (foundBookNames.isEmpty()) {
                    foundBookNames = findBookNamesByPrefix(searchFor);
                }
// Handle search results
                if (foundBookNames.size() == 1) {
                    String bookName = (String) foundBookNames.get(0);
                    // Index is found in the OT array first, then offset by otBookCount in the NT
                    // array; adding 1 makes it 1-based, and values below 10 are padded, e.g. 4
                    // becomes "04".
                    int bookIndex = Arrays.asList(otBookNames).indexOf(bookName);
                    if (bookIndex == -1) {
                        bookIndex = otBookCount + Arrays.asList(ntBookNames).indexOf(bookName);
                    }
                    // book keys are 1-based
                    bookIndex++;
                    String key = (bookIndex < 10 ? "0" : "") + bookIndex;
                    openChapter(key, 1, 1);
                } else if (foundBookNames.size() > 1) {
// Display a list of matching book names for the user to choose from
                    showBookChooser(foundBookNames);
                } else {
// No matching book names found
                    Toast.makeText(this, "No matching book found for " + searchFor, Toast.LENGTH_SHORT).show();
                }
                // The book path always returns here, so the chapter and verse parsing below
                // applies only to a numeric first token.
                return;
            }
        }
        if (parts.length >= 2) {
            try {
                // An unparsable verse leaves the default of 1.
                verse = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
// Invalid verse number
            }
        }
        openChapter(bookKey, chapter, verse);
    }

    /**
     * Collects every asset line starting with the given prefix; a read error ends with the lines
     * read so far, and close errors, including a reader that never opened, are ignored.
     */
    private List readVerseLinesFromAsset(String startsWith, String fileName) {
        List lines = new ArrayList(500);
        BufferedReader in = null;


        try {
            in = new BufferedReader(new InputStreamReader(this.getAssets().open(fileName)), 10240);

            while (true) {
                String line = in.readLine();
                if (line != null) {
                    if (line.startsWith(startsWith)) {

                        lines.add(line);
                    }

                } else {
                    break;
                }
            }

        } catch (Exception error) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }

        }

        return lines;
    }

    private List loadNtVerseLines(int otBookCount, int position) {
        // NT lines are matched on the unpadded book number, position + otBookCount.
        return readVerseLinesFromAsset("" + (position + otBookCount), "versesinchapters_nt.txt");

    }

    private List loadOtVerseLines(int position) {

        // OT lines are matched on a two-digit book number: position 5 gives "05" and 12 gives
        // "12".
        return readVerseLinesFromAsset("" + (position > 9 ? position : ("0" + position)), "versesinchapters_ot.txt");
    }

    /**
     * Starts ActivityMain with the same "key", "chapter" and "subchapter" extras this activity
     * reads in onCreate; CLEAR_TOP with SINGLE_TOP reuses an existing ActivityMain in the task,
     * and this activity then finishes.
     */
    private void openChapter(final String key, final int chapter, final int subchapter) {
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = new Bundle();
        extras.putString("key", key);
        extras.putInt("chapter", chapter);
        extras.putInt("subchapter", subchapter);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    /**
     * Lists the candidate books and opens chapter 1 verse 1 of the one tapped, using the same
     * index and padding rules as locateFromText.
     */
    private void showBookChooser(final List books) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Book");

        builder.setItems((CharSequence[]) books.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bookName = (String) books.get(which);
                int bookIndex = Arrays.asList(otBookNames).indexOf(bookName);
                if (bookIndex == -1) {
                    bookIndex = otBookCount + Arrays.asList(ntBookNames).indexOf(bookName);
                }
                // book keys are 1-based
                bookIndex++;
                String key = (bookIndex < 10 ? "0" : "") + bookIndex;
                openChapter(key, 1, 1);
            }
        });
        builder.show();
    }

    /**
     * Runs only for configuration changes the activity handles itself; the layout is inflated
     * again, so the list and all view wiring are rebuilt against the new views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.locator);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loadEnlist();
        // initViews also processes any "input_text" extra again, as it does on creation.
        initViews();
    }

    /**
     * Reads the list size limit and the intent extras before loadEnlist and initViews, because
     * setupSpinners parses bookKey and addToEnlist needs maxEnlisted.
     */
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.locator);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        Intent info = getIntent();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
        // The limit is stored as a string preference, so it is parsed here with "10" as the
        // default.
        maxEnlisted = Integer.parseInt(prefs.getString("pref_max_quick_locator_list", "10"));

        if (info != null) {
            bookKey = info.getStringExtra("key");
            chapter = info.getIntExtra("chapter", 1);
            verse = info.getIntExtra("subchapter", 1);
        }
        loadEnlist();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.enlist_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the recognizer created by startVoiceSearch, if any.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();

        }
    }

    /**
     * Home closes the activity; the voice and clear menu items start voice search or the
     * clear-list confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_voice) {
            startVoiceSearch();

        } else if (itemId == R.id.menu_clear) {
            confirmClearEnlisted();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The permission request does not wait for the user's answer before listening starts; any
     * earlier recognizer is destroyed so only one exists at a time.
     */
    private void startVoiceSearch() {
        requestAudioPermission();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        // Create the speech recognizer intent
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Demo...");

        // Set the speech recognition listener
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {

            }

            @Override
            public void onError(int error) {
                Log.d("ActivityLocator", "onError " + error);
            }

            @Override
            public void onResults(Bundle results) {
                // The first entry of the recognition results is lowercased and logged.
                List list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String string = (String) list.get(0);
                string = string.toLowerCase();
                Log.d("ActivityLocator", string);

            }

            @Override
            public void onPartialResults(Bundle partialResults) {

            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });

        // Start listening
        speechRecognizer.startListening(intent);
    }

    /**
     * Acts on the last selected row: sdi_goto opens the entry's reference and sdi_remove deletes
     * it from memory and storage. Every path returns true, so the event counts as handled even
     * when nothing is selected.
     */
    boolean handleActionItem(int itemId) {
        if (selectionAdapter == null) {
            return true;
        }
        if (selectionAdapter.getVerses() == null) {
            return true;
        }
        List<Integer> selection = selectionAdapter.getSelectedItems();
        if (selection.isEmpty()) {
            return true;
        }
        // Row indexes equal positions in enlisted because the adapter is always rebuilt from it in
        // the same order.
        String line = (String) enlisted.get(selection.get(selection.size() - 1));
        if (itemId == R.id.sdi_goto) {

            int boundary = line.trim().indexOf("   ");
            String key = line.substring(0, boundary).trim();
            String reference = line.substring(boundary).trim();
            reference = reference.substring(reference.indexOf("   ")).trim();
            String[] lines = reference.split("-");
            // Single-digit keys are padded to two digits, so "5" becomes "05" before openChapter.
            key = (key.length() >= 2 ? "" : "0") + key;
            int chapter0, verse0;
            if (lines.length > 1) {
                try {
                    chapter0 = Integer.parseInt(lines[0]);
                } catch (NumberFormatException e) {
                    Log.d("locator", "chapter parse error" + e.toString());
                    chapter0 = 1;


                }
                try {
                    verse0 = Integer.parseInt(lines[1]);
                } catch (NumberFormatException e) {


                    verse0 = 1;
                }
            } else {
                try {
                    chapter0 = Integer.parseInt(lines[0]);
                } catch (NumberFormatException e) {
                    Log.d("locator", "chapter parse error" + e.toString());
                    chapter0 = 1;


                }

                verse0 = 1;
            }
            Toast.makeText(getApplicationContext(), "locating " + line, Toast.LENGTH_SHORT).show();
            openChapter(key, chapter0, verse0);

        } else if (itemId == R.id.sdi_remove) {

            enlisted.remove(line);
            SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String enlistStr = prefs.getString("locate_enlist", "");
            // The lookahead makes "###5   X   3-1" match only when followed by "###" or the end,
            // so the entry "5   X   3-16" is not cut.
            enlistStr = enlistStr.replaceFirst(Pattern.quote("###" + line) + "(?=###|$)", "");
            editor.putString("locate_enlist", enlistStr);
            editor.apply();

            selectionAdapter.setVerses(getEnlistReferences());
            selectionAdapter.notifyDataSetChanged();
            if (actionMode != null) {
                actionMode.finish();
            }
            Toast.makeText(getApplicationContext(), line + getString(R.string.actionbar_title_removed), Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * The list and the stored key are cleared only when the positive button is pressed; the
     * negative button just closes the dialog.
     */
    void confirmClearEnlisted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertbox_title_clear_enlisted);
        builder.setNegativeButton(getString(R.string.alertbox_negative_btn_txt), null);
        builder.setPositiveButton(getString(R.string.alertbox_positive_btn_txt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enlisted.clear();
                SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("locate_enlist");
                editor.apply();
                selectionAdapter.setVerses(new ArrayList<String>());
                selectionAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Storing an empty string reads back the same as a missing key, since loadEnlist uses "" as
     * the default and skips empty pieces.
     */
    public void clearEnlistPreference() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_file), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("locate_enlist", "");
        editor.apply();
    }


    /**
     * Dismisses both selection UIs, the action bar and the speed dial, whichever is present.
     */
    void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        if (speedDial != null) {
            speedDial.close();
            speedDial.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Returns the app's target SDK from its package info, or JELLY_BEAN when the package lookup
     * fails.
     */
    protected int getTargetSdk() {
        // 1. Get the PackageInfo object for your app
        // 2. Get the ApplicationInfo object from the PackageInfo object
        // 3. Get the targetSdkVersion from the ApplicationInfo object
        PackageInfo packageInfo;

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // target sdk is not determined, return a default value
        return Build.VERSION_CODES.JELLY_BEAN;
    }


    /**
     * Requests RECORD_AUDIO only when it is not granted; the answer arrives in
     * onRequestPermissionsResult with STT_REQ_CODE_SPEECH_INPUT.
     */
    public void requestAudioPermission() {
        String [] permission = { Manifest.permission.RECORD_AUDIO} ;

        if (! hasPermission(permission[0])) {
            // request the necessary permission
            ActivityCompat.requestPermissions(this,
                    permission,
                    STT_REQ_CODE_SPEECH_INPUT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == STT_REQ_CODE_TV) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                // Recognizer activity results under STT_REQ_CODE_TV are logged one by one.
                ArrayList<String> result = data
                        .getStringArrayListExtra(
                                RecognizerIntent.EXTRA_RESULTS);

                for (String s : result) {
                    Log.d("ActivityLocator", s);

                }

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STT_REQ_CODE_SPEECH_INPUT: {
                // Pairs each requested permission with its grant result so RECORD_AUDIO can be
                // checked by name.
                Map permissionMap = new HashMap<String, Integer>();

                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    permissionMap.put(permissions[i], grantResults[i]);
                }
                // Check for RECORD_AUDIO
                if (permissionMap.containsKey(Manifest.permission.RECORD_AUDIO)
                        && (Integer) permissionMap.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ) {
                    // do the necessary action
                    Toast.makeText(getApplicationContext(), "Thank You! You may use Speech to Text now", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "this app needs your permission to use speech to text. Unless this permission is granted, the speech to text may not work", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Uses the platform check when the target SDK is M or higher, and ContextCompat's otherwise.
     */
    public boolean hasPermission(String perm) {
        if (getTargetSdk() >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Converts enlisted to display text; if any entry cannot be converted, the in-memory list and
     * the stored value are both cleared and an empty list is returned, so the failure does not
     * recur on every refresh.
     */
    public List getEnlistReferences() {
        List listItems = null;
        try {
            listItems = toReferenceList(enlisted);
        } catch (Exception e) {
            // reset the list so that multiple errors DO NOT OCCUR
            listItems = new ArrayList();
            try {
                enlisted.clear();
                clearEnlistPreference();
            } catch (Exception e0) {
            }
        }
        return listItems;
    }
}
