/*
 * Lets the user enter a query, pick a book range and a match mode, searches the verses on a
 * background task, and hands the matches to a result screen. onCreate reads limits from shared
 * preferences, wires the views through initViews, loads the stored history and offers to build an
 * index unless two preference flags are both true. The search button handler normalises the text
 * into searchTarget, copies the two checkbox states into fields, then calls searchDatabase when
 * both flags are set and searchAssetFiles otherwise. Both fill results, derive resultLines and
 * resultKeys through buildResultLines, and then open a result activity and finish this one.
 * History is kept as one "###"-joined preference string and mirrored, newest first, in
 * searchHistory.
 */
package com.mineto.ace.kjv.search;

import app.bible.BibleConstants;
import app.bible.BibleContentAdapter;
import app.bible.ZoomableActivity;
import app.schedule.ScheduleEntry;

import data.BibleVerseDatabase;

import com.mineto.ace.kjv.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Search screen; the fields below are shared between the UI thread and the doInBackground methods
 * of the two search tasks.
 */
public class ActivitySearch extends ZoomableActivity {
    private static final String TAG = "ActivitySearch";

    /**
     * ScheduleEntry matches from the last search; each task clears it before filling it, and
     * onPostExecute reads it.
     */
    private final List results = new ArrayList();
    /**
     * Display strings of the form "book chapter:verse  text", rebuilt from results by
     * buildResultLines.
     */
    private final ArrayList resultLines = new ArrayList();
    /**
     * Distinct book numbers of the matches in first-seen order; only the ungrouped result list
     * receives them.
     */
    private final ArrayList resultKeys = new ArrayList();

    /**
     * Normalised query: words separated by single spaces, with leading stars removed by the button
     * handler.
     */
    private String searchTarget;
    /**
     * Stops the asset scan once results reaches it; onCreate replaces the default with the
     * preference value, raised to at least 50.
     */
    private int maxResults = 200;
    /**
     * Inclusive book range of the search; the scope spinner overwrites both ends from parallel
     * resource arrays.
     */
    int endBook = 66;
    int startBook = 1;
    /**
     * Newest entry at index 0, the reverse of the order in the stored string.
     */
    public List searchHistory = new ArrayList();
    private int listTextSize = 22;
    /**
     * History length before trimming starts; addToHistory lets the list reach one more than this.
     */
    private int maxHistory = 8;
    /**
     * Copied from the checkboxes when the search button is clicked and read by searchDatabase and
     * openResults.
     */
    private boolean fullMatch = false;
    private boolean wholeWordMatch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set title for the activity 
        setTitle(R.string.KJV_SEARCH_TITLE);
        // Support ActionBar Feature
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
        // Text size for the history list; it is also forwarded to the result activity.
        this.listTextSize = prefs.getInt("listTextSize", 22);

        String max = prefs.getString("pref_max_search_results", "999");
        // Parsed outside the try below, so only the result limit gets the fallback handling.
        this.maxHistory = Integer.parseInt(prefs.getString("pref_max_quick_locator_list", "10"));

        // Clamp the limit: any value up to 10 becomes 10, and anything under 50 then shows a toast
        // and becomes 50. Example: "5" becomes 10, the toast reports 10, and the limit ends at 50;
        // "30" reports 30 and also ends at 50.
        try {
            this.maxResults = Integer.parseInt(max);
            if (this.maxResults <= 10) {
                this.maxResults = 10;
            }
            if (maxResults < 50) {
                String msg = "Search result limit " + this.maxResults + " is too small, pls consider to choose a larger value in Settings";
                Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                this.maxResults = 50;
            }
        } catch (Exception e) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_max_search_results", "200");
            editor.apply();
            this.maxResults = 200;
            String msg = "inappropriate search result limit '" + max + "' has been replaced with default value 200";
            Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        // initViews runs first so a "search_target" extra fills the box; the "word" extra handled
        // below then takes precedence.
        initViews(this.getIntent());
        loadSearchHistory();
        // Shows the build-index dialog only when the index or import flag is missing.
        promptIndexBuild();
        focusSearchInput();

        // open search page with a given word to search
        Intent i = getIntent();
        // A "word" extra prefills the box with the cursor at its end and ticks whole-word
        // matching. setChecked does not run the click listener, so the full-match box is not
        // cleared here.
        if (i != null && i.hasExtra("word")) {
            String word = i.getStringExtra("word");
            EditText se = this.findViewById(R.id.searchTextBox);
            se.setText(word);
            se.setSelection(word.length());

            CheckBox wholeWordMatch = findViewById(R.id.search_merge_matched_words);
            wholeWordMatch.setChecked(true);

        }
    }

    /**
     * Builds a new adapter on each call, so any row selection made on the old adapter is dropped.
     */
    private void showHistoryList() {
        ListView htv = findViewById(R.id.search_history_list);

        BibleContentAdapter adapter = new BibleContentAdapter(this);
        // Rows show lower-cased text, so a clicked row also puts lower-cased text into the search
        // box.
        List lowerCaseL = toLowerCaseList(this.searchHistory);
        adapter.setVerses(lowerCaseL);
        new TextAppearanceSpan(this, android.R.style.TextAppearance_Medium).getTextSize();
        adapter.setItemLayoutId(R.layout.search_history_list_line_layout);
        adapter.setTextSize(this.listTextSize);
        htv.setAdapter(adapter);
        htv.requestFocus();
        htv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView selectedView, View selectedTextView, int selectedIndex, long arg) {
                try {
                    TextView selectedHistory = (TextView) selectedTextView;
                    String value = selectedHistory.getText().toString();
                    EditText searchBox = findViewById(R.id.searchTextBox);
                    searchBox.setText(value);
                } catch (Exception e) {
                    // ignored, the history text is optional for the search box
                }

                // Single-selection toggle: clicking the selected row deselects it, and clicking
                // another row makes it the only selection. The delete button label follows,
                // switching between clear-all and delete-one, which matches the two branches of
                // showClearSearchHistoryDialog.
                List sItems = adapter.getSelectedItems();
                // Boxing matters: with an Integer, remove(Object) deletes the element equal to the
                // index rather than the element at that position.
                Integer selectedIndexObj = (Integer) selectedIndex;
                Button btn = findViewById(R.id.delete_history);
                if (sItems.contains(selectedIndexObj)) { // already selected, remove from the list
                    sItems.remove(selectedIndexObj);
                    // Redraws only the clicked row into its existing view instead of refreshing
                    // the whole list.
                    adapter.getView(selectedIndex, selectedTextView, selectedView);
                    btn.setText(R.string.KJV_CLEAR_SEARCH_HISTORY_MENU);
                } else { // select the item of current click only
                    sItems.clear();
                    sItems.add(selectedIndex);

                    adapter.notifyDataSetChanged();
                    btn.setText(R.string.KJV_DELETE_HISTORY_ITEM_OPTION_TITLE);
                }
            }
        });

        // Registers the history list for a context menu.
        registerForContextMenu(htv);
    }

    /**
     * Rebuilds searchHistory from the stored string and refreshes the list. It is called after any
     * change to the stored history.
     */
    private void loadSearchHistory() {

        SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
        String shl = settings.getString("search_cache_list", "");
        this.searchHistory.clear();

        // An empty stored string yields one empty element, which the blank check below skips.
        String[] shs = shl.split("###");
        for (int i = 0; i < shs.length; i++) {
            String sh = shs[i];
            if (sh == null || sh.trim().equalsIgnoreCase("")) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            // Each entry's words lose their leading stars and are rejoined with single spaces.
            // Example: "love  *god" becomes "love god".
            String[] shwords = sh.split("\\s+");
            for (int j = 0; j < shwords.length; j++) {
                sb.append(" " + shwords[j].replaceAll("^\\*+", ""));
            }
            // Stored oldest first; the list keeps the newest first, as addToHistory does.
            this.searchHistory.add(0, sb.toString().trim());
        }

        // Both branches refresh the list so a cleared history replaces the old adapter. INVISIBLE
        // hides the header but keeps its space in the layout.
        if (this.searchHistory.size() > 0) {
            View tv = findViewById(R.id.search_history);
            tv.setVisibility(View.VISIBLE);
            showHistoryList();
        } else {
            View tv = findViewById(R.id.search_history);
            tv.setVisibility(View.INVISIBLE);
            showHistoryList();
        }
    }

    /**
     * The click handler validates and normalises the box text, records the match options and
     * starts one of the two searches. The button stays disabled until the task's onPostExecute
     * enables it again.
     */
    private void bindSearchButton(final EditText searchTextBox, final ImageButton searchButton) {
        searchButton.setEnabled(true);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Editable stb = searchTextBox.getText();

                if (stb == null || stb.toString().equals("")) {
                    Toast.makeText(ActivitySearch.this, ActivitySearch.this.getResources().getString(R.string.KJV_SEARCH_EMPTY_INPUT), Toast.LENGTH_LONG).show();
                    return;
                }

                String query = stb.toString().trim();
                // Removes all leading stars, e.g. "**grace" becomes "grace"; stars inside or after
                // words remain.
                while (query.startsWith("*")) {
                    query = query.substring(1);
                }

                // Checked after star stripping, so "***ab" is rejected as a single two-letter
                // word.
                if (!ActivitySearch.isValidQuery(query)) {
                    Toast.makeText(ActivitySearch.this, ActivitySearch.this.getResources().getString(R.string.KJV_SEARCH_EMPTY_INPUT), Toast.LENGTH_LONG).show();
                    return;
                }

                // Rejoining the words collapses runs of whitespace: "grace   truth" becomes "grace
                // truth".
                String[] searchWords = query.split("\\s+");

                StringBuilder sb = new StringBuilder(query.length());

                for (int i = 0; i < searchWords.length; i++) {
                    String word = searchWords[i];
                    if (word.length() < 1) {
                        continue;
                    }
                    sb.append(word).append(" ");
                }

                searchTarget = sb.toString().trim();

                ProgressBar searchProgressBar = findViewById(R.id.searchProgressBar);
                searchProgressBar.setMax(75);
                searchProgressBar.setProgress(5);

                SharedPreferences settings = getSharedPreferences(ActivitySearch.this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
                // The database search runs only when both flags are true; otherwise the plain
                // asset-file scan is used.
                boolean indexCreated = settings.getBoolean("index_created_by_n11", false);
                boolean bibleImported = settings.getBoolean("all_books_inserted_by_n11", false);

                final boolean createdSearchIndex = (indexCreated == true && bibleImported == true);

                // Checkbox states are captured at click time; these fields, not the widgets, drive
                // searchDatabase and openResults.
                CheckBox fullMatchCheck = findViewById(R.id.search_full_match);
                ActivitySearch.this.fullMatch = fullMatchCheck.isChecked();

                CheckBox wholeWordCheck = findViewById(R.id.search_merge_matched_words);
                ActivitySearch.this.wholeWordMatch = wholeWordCheck.isChecked();

                if (createdSearchIndex) {
                    searchDatabase();
                } else {
                    searchAssetFiles();
                }

                // Disabled after the task starts so a second click cannot start a parallel search
                // over the shared results list.
                searchButton.setEnabled(false);
            }
        });
    }

    /**
     * Fills the box from an intent extra, sets up the scope spinner and makes the two match
     * checkboxes mutually exclusive, then binds the search button. onConfigurationChanged calls it
     * again after replacing the layout.
     */
    private void initViews(Intent intent) {

        if (intent != null && intent.hasExtra("search_target")) {
            this.searchTarget = intent.getStringExtra("search_target");
        }

        EditText searchTextBox = findViewById(R.id.searchTextBox);
        if (searchTextBox != null && this.searchTarget != null) {
            searchTextBox.setText(this.searchTarget);
        }

        ProgressBar searchProgressBar = findViewById(R.id.searchProgressBar);
        searchProgressBar.setVisibility(View.GONE);
        searchProgressBar.setMax(75);

        // Search Scope
        Spinner searchScope = findViewById(R.id.searchScope);

        List scopes = new ArrayList();

        String[] sc = getResources().getStringArray(R.array.search_scope);
        ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinner_text_view, sc);

        searchScope.setAdapter(aa);
        // Position p indexes book_start and book_end, so both arrays must have an entry for every
        // scope label.
        searchScope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int p, long id) {
                int[] starts = getResources().getIntArray(R.array.book_start);
                int[] ends = getResources().getIntArray(R.array.book_end);
                startBook = starts[p];
                endBook = ends[p];
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        CheckBox fullMatchCheck = findViewById(R.id.search_full_match);
        // Ticking full match clears whole-word match in both the widget and the field; the
        // listener below does the reverse, so at most one stays ticked after user clicks.
        fullMatchCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fullMatchCheck.isChecked()) {
                    CheckBox wholeWordMatch = findViewById(R.id.search_merge_matched_words);
                    if (wholeWordMatch.isChecked()) {
                        wholeWordMatch.setChecked(false);
                        ActivitySearch.this.wholeWordMatch = false;
                    }
                }
            }
        });

        CheckBox wholeWordMatch = findViewById(R.id.search_merge_matched_words);
        wholeWordMatch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (wholeWordMatch.isChecked()) {
                    CheckBox fullMatchCheck = findViewById(R.id.search_full_match);
                    if (fullMatchCheck.isChecked()) {
                        fullMatchCheck.setChecked(false);
                        ActivitySearch.this.fullMatch = false;
                    }
                }
            }
        });

        // bind the search button with its listener
        ImageButton searchButton = findViewById(R.id.searchButton);
        if (searchButton != null) {
            this.bindSearchButton(searchTextBox, searchButton);
        }

    }

    /**
     * Copies the list with every string lower-cased using the English locale, so the result does
     * not depend on the device language. Elements must be Strings, otherwise the cast fails.
     */
    private List toLowerCaseList(List originalList) {
        List lowered = new ArrayList();

        Iterator iter = originalList.iterator();
        while (iter.hasNext()) {
            String s = (String) iter.next();
            lowered.add(s.toLowerCase(Locale.ENGLISH));
        }
        return lowered;
    }

    /**
     * One word must have at least 3 characters. With more words, the splits are sorted longest
     * first and the two longest must each have at least 2. Example: "a of god" sorts to god, of, a
     * and passes; "a b c" fails.
     */
    private static boolean isValidQuery(final String query) {
        final String q = query.trim();
        final String[] splits = q.split("\\s+");
        if (splits.length == 1) {
            return splits[0].length() >= 3;
        } else {
            // Sorting is on the local array only, so the caller's query is not reordered.
            Arrays.sort(splits, new Comparator() {

                public int byLengthDesc(String a, String b) {
                    return b.length() - a.length();
                }

                public int compare(Object o1, Object o2) {
                    return byLengthDesc((String) o1, (String) o2);
                }
            });
            return splits[0].length() >= 2 && splits[1].length() >= 2;
        }
    }

    private void focusSearchInput() {
        EditText se = this.findViewById(R.id.searchTextBox);
        if (se != null) {
            se.requestFocus();
            // SHOW_IMPLICIT asks for the soft keyboard without forcing it, so the system may
            // decline.
            InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(se, InputMethodManager.SHOW_IMPLICIT);// show the soft keyboard
        }
    }

    /**
     * Scans the asset text files of the selected books for the exact, case-sensitive substring
     * searchTarget. The match checkboxes are not used here. Unlike the database search, it does
     * not add the query to the history.
     */
    private void searchAssetFiles() {
        final ProgressBar searchProgressBar = findViewById(R.id.searchProgressBar);

        SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
        String sm = settings.getString("pref_max_search_results", "999");
        final int maxResultsCount = Integer.parseInt(sm);

        AsyncTask searchTask = new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                searchProgressBar.setVisibility(View.VISIBLE);
                searchProgressBar.setMax(75);
                searchProgressBar.setProgress(6);

                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Cleared on the background thread before scanning; nothing else writes results
                // while the button is disabled.
                results.clear();

                for (int index = startBook; index <= endBook; index++) {

                    // Publishes a tick every fifth book; onProgressUpdate advances the bar by 2.
                    if (index % 5 == 0) {
                        this.publishProgress("");
                    }

                    if (results.size() >= maxResults) { // search result count limit
                        break;
                    }

                    // Book numbers are zero-padded to two digits: book 7 reads "07.txt", book 43
                    // reads "43.txt".
                    String bookNo = (index < 10 ? "0" : "") + index;
                    String fileName = bookNo + ".txt";

                    BufferedReader reader = null;
                    try {
                        // Each asset is decoded with the charset named in a string resource,
                        // through a 10240-character buffer.
                        reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName), getResources().getString(R.string.KJV_DATA_ENCODING)), 10240);
                        StringBuilder sb = new StringBuilder(10240);

                        String line = null;

                        // readLine drops line breaks and the lines are joined with no separator,
                        // so verses are split only on the double whitespace below.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        // Files of two characters or fewer are treated as empty and skipped.
                        if (sb.length() > 2) {
                            line = sb.toString();
                            sb.setLength(0);

                            // Every element begins with "chapter:verse ".
                            String[] verses = line.split("\\s\\s");
                            for (int i = 0; i < verses.length; i++) {
                                if (results.size() >= maxResults) {
                                    break;
                                }
                                String verse = verses[i];
                                // Plain indexOf, so "god" also matches inside "godly"; a match
                                // anywhere in the element counts, including its leading reference.
                                int contentIndex = verse.indexOf(searchTarget);
                                if (contentIndex > -1) {
                                    // The text before the first space is the "chapter:verse"
                                    // reference, e.g. "3:16"; elements without a colon there are
                                    // ignored.
                                    int ix = verse.indexOf(" ");
                                    String chapVerse = verse.substring(0, ix);
                                    String[] parts = chapVerse.split(":");
                                    if (parts.length >= 2) {
                                        verse = verse.substring(ix); // now it is verse content, with chapter and verse no removed
                                        ScheduleEntry result = new ScheduleEntry();
                                        // Stored with its zero padding, e.g. "07";
                                        // buildResultLines parses it back to 7.
                                        result.setTitle(bookNo); // book no
                                        result.setName(verses[0]);
                                        // The chapter goes into the hour field and the verse
                                        // number into the minute field, and buildResultLines reads
                                        // them back in that way.
                                        result.setHour(Integer.parseInt(parts[0].trim()));
                                        result.setMinute(Integer.parseInt(parts[1].trim())); // minute as verse sequence no
                                        // Verse text still begins with the separating space;
                                        // buildResultLines trims it.
                                        result.setNote(verse);
                                        results.add(result);
                                    }
                                }

                                if (results.size() >= maxResults) {
                                    break;
                                }
                            }

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                }

                // Runs on the background thread so onPostExecute finds the display lines ready.
                buildResultLines();

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                int p = searchProgressBar.getProgress();
                // Cycles within the bar's maximum of 75: 73 becomes 0.
                p = (p + 2) % 75;
                searchProgressBar.setProgress(p);

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                super.onPostExecute(aVoid);

                searchProgressBar.setVisibility(View.GONE);
                ImageButton searchButton = findViewById(R.id.searchButton);
                if (searchButton != null) {
                    searchButton.setEnabled(true);
                }

                // Opening results finishes this activity; with no matches the screen stays open
                // and shows a toast.
                if (!results.isEmpty()) {
                    openResults(false);
                } else {
                    Toast.makeText(ActivitySearch.this, R.string.KJV_SEARCH_NO_MATCH, Toast.LENGTH_LONG).show();
                }
            }

        };

        // Exceptions from starting the task are only logged, and in that case the search button
        // stays disabled.
        try {
            searchTask.execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a query string from searchTarget, with each word turned into a prefix form, and
     * passes it with the book range to BibleVerseDatabase.search. A successful search is added to
     * the history before the results open.
     */
    private void searchDatabase() {
        final ProgressBar searchProgressBar = findViewById(R.id.searchProgressBar);

        AsyncTask searchTask = new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPreExecute() {
                searchProgressBar.setVisibility(View.VISIBLE);
                searchProgressBar.setMax(75);
                searchProgressBar.setProgress(6);

                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Stars that lead a word are removed and the space before it kept, so "a *b"
                // becomes "a b". Stars that follow a word survive until the rebuild below.
                searchTarget = searchTarget.replaceAll(" \\*+", " "); // remove leading star symbols of the following words

                try {

                    int fromBook = startBook;
                    int toBook = endBook;

                    // Each word loses leading '*', '+' or '?' characters, has star runs collapsed
                    // and gets a trailing '*'. Example: "lov* god" becomes "lov** god* " and,
                    // after the collapse below, "lov* god* ".
                    String[] searchWords = searchTarget.trim().split("\\s+");
                    StringBuilder queryBuilder = new StringBuilder();
                    for (int i = 0; i < searchWords.length; i++) {
                        String word = searchWords[i].trim();
                        if (word.length() <= 0) {
                            continue;
                        }

                        word = word.replaceAll("^(\\*|\\+|\\?)*", "");
                        word = word.replaceAll("\\*{2,}", "*");
                        queryBuilder.append(word).append("* "); // patch '*' to all words for more matching
                    }

                    String ftsQuery = queryBuilder.toString();
                    ftsQuery = ftsQuery.replaceAll("\\*+", "*"); // replace multiple stars with one star
                    // Drops a star that follows whitespace, which remains when a word was only '+'
                    // or '?'. Example: "god ?" gives "god* * " and then "god*  ".
                    ftsQuery = ftsQuery.replaceAll("\\s\\*+", " ");

                    Log.d(TAG, "processed qstr :" + ftsQuery);

                    // Full match wraps the starred string in double quotes: "god* so* " becomes
                    // "\"god* so* \"".
                    if (fullMatch) {
                        ftsQuery = "\"" + ftsQuery + "\"";
                    }
                    // Whole-word match removes the stars, collapses spaces and quotes the result:
                    // "lov* god* " becomes "\"lov god\"".
                    if (wholeWordMatch) {
                        ftsQuery = "\"" + ftsQuery.replace('*', ' ').replaceAll("\\s+", " ").trim() + "\"";
                    }

                    Log.d(TAG, "processed 2 qstr :" + ftsQuery);

                    results.clear();

                    // A new database helper is opened per search and closed in the finally block,
                    // even when search throws.
                    BibleVerseDatabase db = new BibleVerseDatabase(ActivitySearch.this, "bibleverses", null);

                    try {
                        results.addAll(db.search(ftsQuery, fromBook, toBook));
                        buildResultLines();
                    } finally {
                        db.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                int p = searchProgressBar.getProgress();
                p = (p + 2) % 75;
                searchProgressBar.setProgress(p);

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                searchProgressBar.setVisibility(View.GONE);
                ImageButton searchButton = findViewById(R.id.searchButton);
                if (searchButton != null) {
                    searchButton.setEnabled(true);
                }

                if (!results.isEmpty()) {
                    // History is updated before openResults, because openResults finishes the
                    // activity.
                    addToHistory();
                    openResults(false);
                } else {
                    Toast.makeText(ActivitySearch.this, R.string.KJV_SEARCH_NO_MATCH, Toast.LENGTH_LONG).show();
                }

                super.onPostExecute(aVoid);
            }
        };

        searchTask.execute(new Void[0]);
    }

    /**
     * Clearing this flag makes both the button handler and promptIndexBuild treat the index as
     * absent.
     */
    private void setIndexCreated(boolean created) {
        SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("index_created_by_n11", created);
        editor.apply();
    }

    /**
     * Offers to open the index builder when either preference flag is false; cancelling leaves
     * searches on the asset scan.
     */
    private void promptIndexBuild() {
        SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
        boolean indexCreated = settings.getBoolean("index_created_by_n11", false);
        boolean bibleImported = settings.getBoolean("all_books_inserted_by_n11", false); // set to true after all books are inserted

        final boolean createdSearchIndex = (indexCreated == true && bibleImported == true);

        if (!createdSearchIndex) {
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
            alertDlg.setMessage(R.string.KJV_NOTICE_SEARCH_INDEX_REQUIRED);
            alertDlg.setPositiveButton(R.string.create_search_index_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ActivitySearch.this, ActivitySearchIndexBuilder.class);
                    startActivityForResult(intent, 1);
                }
            });
            alertDlg.setNegativeButton(R.string.KJV_CANCEL, null);
            alertDlg.show();
        }
    }

    /**
     * Grouping is on by default. Both targets receive the lines, query, text size and match flags;
     * only the plain list also gets the book keys. This activity finishes so Back does not return
     * to the finished search.
     */
    private void openResults(boolean hasMore) {

        SharedPreferences prefs = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
        boolean groupSearchResults = prefs.getBoolean(BibleConstants.prefShowSearchGrouping, true);
        if (groupSearchResults) {
            Intent intent = new Intent(this.getApplicationContext(), GroupedSearchActivity.class);
            intent.putStringArrayListExtra("search_results", this.resultLines);
            intent.putExtra("search_target", this.searchTarget);
            intent.putExtra("listTextSize", listTextSize);
            intent.putExtra("is_full_match", fullMatch);
            intent.putExtra("whole_word_match", wholeWordMatch);

            startActivity(intent);
            ActivitySearch.this.finish();
        } else {
            Intent intent = new Intent(this.getApplicationContext(), ActivitySearchResultList.class);
            intent.putStringArrayListExtra("search_results", this.resultLines);
            intent.putIntegerArrayListExtra("SEARCH_RESULT_KEYS", this.resultKeys);
            intent.putExtra("search_target", this.searchTarget);
            intent.putExtra("listTextSize", listTextSize);
            intent.putExtra("is_full_match", fullMatch);
            intent.putExtra("whole_word_match", wholeWordMatch);
            startActivity(intent);
            ActivitySearch.this.finish();
        }
    }

    /**
     * Builds the display lines and the distinct book numbers from the search results.
     */
    void buildResultLines() {
        this.resultLines.clear();
        this.resultKeys.clear();

        Iterator iter = this.results.iterator();
        while (iter.hasNext()) {
            ScheduleEntry scheduleEntry = (ScheduleEntry) iter.next();
            int bookNo = Integer.parseInt(scheduleEntry.getTitle());
            // add book chapter and verse no
            String verseLocator = bookNo + " " + scheduleEntry.getHour() + ":" + scheduleEntry.getMinute();
            this.resultLines.add(verseLocator + "  " + scheduleEntry.getNote().trim());
            // contains works on the boxed book number, keeping keys distinct in first-seen order.
            if (!this.resultKeys.contains(bookNo)) {
                this.resultKeys.add(bookNo);
            }
        }
    }

    /**
     * Adds searchTarget at the front of the list and at the end of the stored string unless an
     * equal entry exists, trimming the oldest entries first when the list is over maxHistory.
     */
    void addToHistory() {

        String searchKey = this.searchTarget;
        if (!this.searchHistory.contains(searchKey)) {
            // Trimming happens only when the list already exceeds maxHistory, and the new entry is
            // added afterwards. With maxHistory 8, a list of 9 stays at 9 after an add, and a list
            // of 8 grows to 9.
            if (this.searchHistory.size() > this.maxHistory) {
                SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String shl = settings.getString("search_cache_list", "");
                // The oldest entries sit at the end of the list; each one is also removed from the
                // stored string at its first "###"-prefixed occurrence.
                while (this.searchHistory.size() > this.maxHistory) {
                    String sx = (String) this.searchHistory.get(this.searchHistory.size() - 1);
                    this.searchHistory.remove(this.searchHistory.size() - 1);
                    // Only a whole stored entry is removed, never the start of a longer one.
                    shl = shl.replaceFirst(Pattern.quote("###" + sx) + "(?=###|$)", "");
                }
                this.searchHistory.add(0, searchKey);
                shl = shl + "###" + searchKey;
                editor.putString("search_cache_list", shl);
                editor.apply();
            } else {
                this.searchHistory.add(0, searchKey);
                SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String shl = settings.getString("search_cache_list", "");
                shl = shl + "###" + searchKey;
                editor.putString("search_cache_list", shl);
                editor.apply();
            }
        }

        // Refreshes the visible list from searchHistory, which has already been updated.
        showHistoryList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String txtSearchTarget = ((EditText) findViewById(R.id.searchTextBox)).getText().toString();
        boolean txtBoxChecked = ((CheckBox) findViewById(R.id.search_full_match)).isChecked();
        boolean txtBoxCheckedMerge = ((CheckBox) findViewById(R.id.search_merge_matched_words)).isChecked();
        int searchRangeStart = this.startBook;
        int searchRangeEnd = this.endBook;
        setContentView(R.layout.activity_search);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(R.string.KJV_SEARCH_TITLE);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // save scopes and text in landscape mode, restore in portrait mode, and vice versa
        this.initViews(this.getIntent());
        this.searchTarget = txtSearchTarget;
        this.fullMatch = txtBoxChecked;
        this.wholeWordMatch = txtBoxCheckedMerge;
        this.startBook = searchRangeStart;
        this.endBook = searchRangeEnd;
        if (txtSearchTarget != null) {
            EditText searchTextBox = findViewById(R.id.searchTextBox);
            if (searchTextBox != null) {
                searchTextBox.setText(txtSearchTarget);
            }
        }
        CheckBox checkfullmatch = findViewById(R.id.search_full_match);
        if (checkfullmatch != null) {
            checkfullmatch.setChecked(txtBoxChecked);
        }

        checkfullmatch = findViewById(R.id.search_merge_matched_words);
        if (checkfullmatch != null) {
            checkfullmatch.setChecked(txtBoxCheckedMerge);
        }

        // Reattaches the history list to the new ListView and hides or shows its header again.
        this.loadSearchHistory();
        focusSearchInput();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Home finishes the activity; the other items open dialogs. super is still called for
        // every item.
        int id = mi.getItemId();

        if (id == android.R.id.home) {
            ActivitySearch.this.finish();
        } else if (id == R.id.clear_search_history) {
            showClearSearchHistoryDialog(this.findViewById(R.id.clear_search_history));
        } else if (id == R.id.create_search_index) {
            showCreateSearchIndexConfirmationDialog(this.findViewById(R.id.create_search_index));
        } else if (id == R.id.search_index) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySearch.this);
            builder.setTitle(R.string.KJV_SEARCH_INDEX);
            builder.setMessage(R.string.KJV_SEARCH_INFO_MSG);
            builder.setPositiveButton(R.string.KJV_OK, null);
            builder.show();
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * With a row selected, deletes only that entry; otherwise asks before clearing the whole
     * stored history. Both paths reload the list, which also drops the selection.
     */
    public void showClearSearchHistoryDialog(View v) {

        ListView htv = findViewById(R.id.search_history_list);
        BibleContentAdapter adapter = (BibleContentAdapter) htv.getAdapter();
        if (adapter == null) {
            return;
        }

        List sItems = adapter.getSelectedItems(); // <Integer>
        if (sItems != null && !sItems.isEmpty()) {
            // Only the first selected index is used; the row click handler keeps at most one.
            Integer selectedIndex = (Integer) sItems.get(0); // use the first selected item
            String msg = (String) this.searchHistory.get(selectedIndex);
            StringBuilder sb = new StringBuilder();

            // intValue() makes this remove(int), deleting by position, unlike the value removal in
            // the row click handler.
            this.searchHistory.remove(selectedIndex.intValue());
            // Rebuilds the stored string from the remaining entries in list order, then drops the
            // leading separator.
            for (int i = 0; i < this.searchHistory.size(); i++) {
                String m = "###" + (String) this.searchHistory.get(i);
                sb.append(m);
            }

            msg = sb.toString();
            if (msg.startsWith("###")) {
                msg = msg.substring(3);
            }

            SharedPreferences settings = getSharedPreferences(this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("search_cache_list", msg);
            editor.apply();

            Button btn = findViewById(R.id.delete_history);
            // Resets the label because the reload below clears the selection.
            btn.setText(R.string.KJV_CLEAR_SEARCH_HISTORY_MENU);

            this.loadSearchHistory();

        } else {
            Log.d(TAG, "showCreateSearchIndexConfirmationDialog: no selected item, confirm to clear all history");
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Clear Search History");
            b.setNegativeButton(this.getString(R.string.main_cancel_button), null);
            b.setPositiveButton(this.getString(R.string.KJV_CLEAR_SEARCH_HISTORY_MENU), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences settings = getSharedPreferences(ActivitySearch.this.getString(R.string.MAIN_PREFERENCE_FILE_NAME), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Stores an empty string, which loadSearchHistory reads as no entries.
                    editor.putString("search_cache_list", "");
                    editor.apply();
                    ActivitySearch.this.loadSearchHistory();
                }
            });
            b.show();
        }
    }

    /**
     * After confirmation, the index flag is cleared before the builder opens, so until it is set
     * again searches use the asset scan and the build prompt returns.
     */
    public void showCreateSearchIndexConfirmationDialog(View v) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("(Re)Create Search Index");
        b.setNegativeButton(this.getString(R.string.main_cancel_button), null);
        b.setPositiveButton(this.getString(R.string.main_menu_create_search_index), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setIndexCreated(false);
                Intent intent = new Intent(ActivitySearch.this, ActivitySearchIndexBuilder.class);
                startActivityForResult(intent, 1);

            }

        });
        b.show();
    }

}
