/*
 * Keeps every verse as a row of book, chapter, verse number, book name and text, and searches it
 * through a separate FTS4 full-text table. onCreate does not make that table. After verses are
 * loaded, createIndex must be called to build it. clearVerses drops it along with the rows, so
 * search works only between createIndex and the next clear or upgrade. Results come back as
 * ScheduleEntry objects whose fields are reused to carry each verse.
 */
package data;

import app.schedule.ScheduleEntry;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mineto.ace.kjv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The verses of the whole Bible in table tableverse, with an FTS4 index over the verse text.
 */
public class BibleVerseDatabase extends SQLiteOpenHelper {
    private final Context context;

    public BibleVerseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        // Schema version 1. Raising it runs onUpgrade, which discards all stored verses.
        super(context, name, factory, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tableverse (book INTEGER, chapter INTEGER, subchapter INTEGER, bookname TEXT, verse TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tableverse_fts");
        db.execSQL("DROP TABLE IF EXISTS tableverse");
        onCreate(db);
    }

    public int getVerseCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "tableverse");
    }

    public void clearVerses() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM tableverse");
        // The index would point at deleted rows, so it is dropped too, and createIndex rebuilds it
        // after a reload.
        db.execSQL("DROP TABLE IF EXISTS tableverse_fts");
    }

    public void createIndex() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS tableverse_fts");
        // An external-content FTS4 table keeps only the index and reads its text from tableverse.
        // It is therefore filled by the 'rebuild' command rather than by inserts, and its docid
        // equals the tableverse rowid.
        db.execSQL("CREATE VIRTUAL TABLE tableverse_fts USING fts4(content=\"tableverse\", verse)");
        db.execSQL("INSERT INTO tableverse_fts(tableverse_fts) VALUES('rebuild')");
    }

    /**
     * Verses whose text matches the FTS query, in the books from startBook to endBook, in
     * canonical order, at most as many as the search-results setting allows.
     */
    public List search(String ftsQuery, int startBook, int endBook) {
        int limit;
        try {
            // The setting is stored as a string, and its number is raised to at least 50. So "20"
            // gives 50, the default "999" stays 999, and text that is not a number gives 200.
            limit = Math.max(50, Integer.parseInt(context.getSharedPreferences(context.getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                    .getString("pref_max_search_results", "999")));
        } catch (NumberFormatException e) {
            limit = 200;
        }
        List<ScheduleEntry> entries = new ArrayList<>();
        // The FTS table is joined back to tableverse by docid to fetch the columns the index does
        // not hold, and all four values are bound as parameters.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT t.book, t.chapter, t.subchapter, t.bookname, t.verse FROM tableverse_fts f"
                        + " JOIN tableverse t ON t.rowid = f.docid WHERE f.verse MATCH ? AND t.book BETWEEN ? AND ?"
                        + " ORDER BY t.book, t.chapter, t.subchapter LIMIT ?",
                new String[]{ftsQuery, String.valueOf(startBook), String.valueOf(endBook), String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                ScheduleEntry entry = new ScheduleEntry();
                // title holds the book number padded to two digits, hour the chapter, minute the
                // verse number, name the book name and note the verse text.
                entry.setTitle(String.format("%02d", cursor.getInt(0)));
                entry.setHour(cursor.getInt(1));
                entry.setMinute(cursor.getInt(2));
                entry.setName(cursor.getString(3));
                entry.setNote(cursor.getString(4));
                entries.add(entry);
            }
        }
        return entries;
    }
}
