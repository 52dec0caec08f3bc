/*
 * Fills the "tableverse" table of the bible verse database from numbered asset text files, then
 * builds its search index, all off the main thread. onCreate first clears the index-created
 * preference and then hands the whole job to a single-thread executor. That task loads the 66 book
 * names, uses the verse count and the all-books preference to decide whether to reload verses
 * through insertVerses, and then calls createIndex. Only afterwards does it post to the UI thread
 * to fill the progress bar, mark the index created and finish. onDestroy queues the database close
 * on the same executor so that it runs after the build.
 */
package com.mineto.ace.kjv.search;

import data.BibleVerseDatabase;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mineto.ace.kjv.R;

import app.bible.ZoomableActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivitySearchIndexBuilder extends ZoomableActivity {
    private BibleVerseDatabase dbHelper;
    private ProgressBar progressBar;

    private ExecutorService executor;

    private Button closeButton;

    /**
     * Inserts one row per asset line, with one transaction per book. bookNames must hold at least
     * 66 names in order, where index i names book i+1.
     */
    private void insertVerses(SQLiteDatabase db, ArrayList bookNames) {
        List<String> data;
        AssetManager assets = this.getAssets();

        for (int i = 0; i < 66; i++) {
            String bookName = (String) bookNames.get(i);
            int bookNumber = i + 1;
            // The book number is zero-padded to two digits: i = 4 gives book 5 and "05.txt", while
            // i = 39 gives "40.txt".
            String filename = (bookNumber < 10 ? "0" + bookNumber : bookNumber) + ".txt";

            Log.d("SearchIndexBuilder", "bookname " + bookName);

            // A new list is made for each book. If reading fails part way, the lines read before
            // the IOException are kept and still inserted.
            data = new ArrayList<>(10240);
            try {
                InputStream is = assets.open(filename);
                InputStreamReader ir = new InputStreamReader(is, getString(R.string.default_inputstream_encoding));
                BufferedReader in = new BufferedReader(ir, 10240);

                String line;
                while ((line = in.readLine()) != null) {
                    data.add(line);
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Files with two lines or fewer are skipped, and no transaction is opened for them.
            if (data.size() > 2) {
                try {
                    db.beginTransaction();

                    // insert into tableverse
                    for (int j = 0; j < data.size(); j++) {

                        String line = data.get(j);
                        // Each line must look like "chapter:verse text". For "3:16 For God so
                        // loved" the key is "3:16", the chapter is "3" and the subchapter "16",
                        // and the verse keeps its leading space. A line without a space or colon
                        // throws an exception.
                        int spaceIndex = line.indexOf(' ');

                        // split verse key
                        String verseKey = line.substring(0, spaceIndex);
                        String verseKeyParts[] = verseKey.split(":");
                        String chapter = verseKeyParts[0];
                        String subchapter = verseKeyParts[1];

                        // get verse text
                        String verse = line.substring(spaceIndex);

                        ContentValues values = new ContentValues();
                        values.put("book", bookNumber);
                        values.put("chapter", chapter);
                        values.put("subchapter", subchapter);
                        values.put("bookname", bookName);
                        values.put("verse", verse);
                        db.insert("tableverse", null, values);
                    }

                    // Without this call endTransaction rolls back. A failure on any line therefore
                    // drops every row of that book, while earlier books stay committed.
                    db.setTransactionSuccessful();
                    Log.d("createsearchindex", "insert table verse for book " + bookName);
                } catch (Exception e) {
                    Log.e("SearchIndexBuilder", "Error inserting book data into database for book: " + bookName, e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Saved with apply, so the write happens in the background. On later runs, true tells the
     * builder that the table already holds every book.
     */
    private void setAllBooksInserted(boolean value) {
        SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("all_books_inserted_by_n11", value);
        editor.apply();

    }

    /**
     * Cleared at start and set only after createIndex returns, so it is true only after a build
     * has run to its end.
     */
    private void setIndexCreated(boolean value) {

        SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("index_created_by_n11", value);
        editor.apply();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.searchindexbuilder);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setIndexCreated(false);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.sub_progress);
        progressBar.setMax(100);
        // Starts at 5 of 100, and nothing advances it while books are inserted.
        progressBar.setProgress(5);

        dbHelper = new BibleVerseDatabase(this, "bibleverses", null);

        // With one worker thread, the build and the close queued in onDestroy run strictly in that
        // order.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ArrayList bookNames = new ArrayList();

                // add oldtestament key names array
                bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.oldtestamentbooks)));

                // add newtestament book name array
                bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.newtestamentbooks)));

                // An empty table is filled. A non-empty table without the all-books flag is
                // cleared and refilled, because an earlier run may have stopped midway. A
                // non-empty table with the flag is left alone. createIndex runs in every case.
                if (dbHelper.getVerseCount() > 0) {
                    SharedPreferences pref = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                    boolean allBooksInserted = pref.getBoolean("all_books_inserted_by_n11", false);
                    if (!allBooksInserted) {
                        dbHelper.clearVerses();

                        insertVerses(db, bookNames);
                        setAllBooksInserted(true);
                    }
                } else {
                    insertVerses(db, bookNames);
                    setAllBooksInserted(true);
                }

                dbHelper.createIndex();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setProgress(progressBar.getMax() - 1);
                        setIndexCreated(true);

                        finish();
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {

        // The helper is closed on the executor, after a build still running has written every
        // book. Shutdown does not interrupt the running task.
        if (dbHelper != null) {
            // Queued before shutdown, because an executor that has been shut down rejects new
            // tasks.
            executor.execute(() -> {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }

        super.onDestroy();

        // stop thread
        if (executor != null) {
            executor.shutdown();
        }
    }
}
