/*
 * Owns one SQLite table of bookmarks and offers insert, note update, delete by id, a row count and
 * paged reads. Each call opens the database on demand through SQLiteOpenHelper, so a caller only
 * has to close the helper when done with it.
 */
package com.mineto.ace.kjv.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks database BibleMarks: a verse (book key, chapter, verse, text) with a note.
 */
public class BookmarksDbHelper extends SQLiteOpenHelper {
    public BookmarksDbHelper(Context context) {
        // Schema version 1. Raising the version runs onUpgrade.
        super(context, "BibleMarks", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The verse text goes in the tags column. Volume is TEXT, so sorting by it is string
        // order, which matches book order only while all keys have the same zero-padded width.
        db.execSQL("CREATE TABLE BibleMarks (id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, chapter INTEGER, subchapter INTEGER, tags TEXT, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every saved bookmark and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS BibleMarks");
        onCreate(db);
    }

    public long insert(String volume, int chapter, int subchapter, String tags, String note) {
        ContentValues values = new ContentValues();
        values.put("volume", volume);
        values.put("chapter", chapter);
        values.put("subchapter", subchapter);
        values.put("tags", tags);
        values.put("note", note);
        // Returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert("BibleMarks", null, values);
    }

    public int update(long id, String note) {
        ContentValues values = new ContentValues();
        values.put("note", note);
        // Returns the number of rows changed: 1 for an existing id, 0 for any other.
        return getWritableDatabase().update("BibleMarks", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(long id) {
        getWritableDatabase().delete("BibleMarks", "id = ?", new String[]{String.valueOf(id)});
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "BibleMarks");
    }

    /** One page of bookmarks in book, chapter and verse order, each as {id, volume, chapter, subchapter, tags, note}. */
    public List<Object[]> page(int limit, int offset) {
        List<Object[]> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, volume, chapter, subchapter, tags, note FROM BibleMarks ORDER BY volume, chapter, subchapter, id LIMIT ? OFFSET ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)})) {
            while (cursor.moveToNext()) {
                rows.add(new Object[]{cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
                        cursor.getString(4), cursor.getString(5)});
            }
        }
        return rows;
    }
}
