/*
 * Keeps reading-plan progress in a SQLite file with two tables: plan_progress has one row per
 * started plan, and day_completions has per-day completion times linked to a progress row by
 * progress_id. insertProgress and updateProgress write progress rows from PlanProgress objects,
 * and readProgress reverses that column mapping when reading. saveCompletion upserts completions,
 * and getCompletions reads them back as a day-to-date map. Dates are stored as epoch milliseconds.
 */
package app.db;

import app.plan2.PlanProgress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadingPlanDb extends SQLiteOpenHelper {
    public ReadingPlanDb(Context context) {
        // Schema version 1; a higher version triggers onUpgrade, which drops both tables along
        // with their data.
        super(context, "ReadingPlans.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createProgressTable(db);
        createCompletionsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // day_completions is dropped before the table its foreign key references.
        db.execSQL("DROP TABLE IF EXISTS day_completions");
        db.execSQL("DROP TABLE IF EXISTS plan_progress");
        onCreate(db);
    }

    private void createProgressTable(SQLiteDatabase db) {
        // status must be one of the four listed strings, or the write fails the CHECK;
        // currentDayIndex is 0 when not supplied.
        db.execSQL("CREATE TABLE plan_progress (id INTEGER PRIMARY KEY AUTOINCREMENT, planId TEXT NOT NULL, startDate INTEGER NOT NULL, lastUpdated INTEGER NOT NULL, note TEXT, currentDayIndex INTEGER DEFAULT 0, status TEXT CHECK(status IN ('started','in_progress','finished','paused')));");
    }

    private void createCompletionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE day_completions (id INTEGER PRIMARY KEY AUTOINCREMENT, progress_id INTEGER NOT NULL, day_number INTEGER NOT NULL, completion_date INTEGER NOT NULL, completion_note TEXT, FOREIGN KEY(progress_id) REFERENCES plan_progress(id))");
    }

    public PlanProgress getProgressById(long id) {
        // Returns null when no row has this id; otherwise the first row is mapped and the cursor
        // closed.
        Cursor c = getReadableDatabase().query("plan_progress", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return null;
        }
        PlanProgress progress = readProgress(c);
        c.close();
        return progress;
    }

    public void saveCompletion(int progressId, int dayNumber, Date date) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("progress_id", Integer.valueOf(progressId));
        values.put("day_number", Integer.valueOf(dayNumber));
        values.put("completion_date", Long.valueOf(date.getTime()));
        // Upsert keyed on progress id and day number: the update runs first and an insert follows
        // only when it changed no row, so recording the same day again replaces its date.
        if (db.update("day_completions", values, "progress_id = ? AND day_number = ?", new String[]{String.valueOf(progressId), String.valueOf(dayNumber)}) == 0) {
            db.insert("day_completions", null, values);
        }
    }

    public List<PlanProgress> getProgressForPlan(String planId) {
        List<PlanProgress> progressList = new ArrayList<>();
        // planId is matched against the column that insertProgress fills from PlanProgress.title;
        // the newest lastUpdated comes first.
        Cursor cursor = getReadableDatabase().query("plan_progress", null, "planId = ?", new String[]{planId}, null, null, "lastUpdated DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                progressList.add(readProgress(cursor));
            }
            cursor.close();
        }
        return progressList;
    }

    /**
     * Maps day number to completion date; when two rows share a day number, the one read last
     * wins.
     */
    public Map<Integer, Date> getCompletions(long progressId) {
        Map<Integer, Date> completions = new HashMap<>();
        Cursor c = getReadableDatabase().query("day_completions", new String[]{"day_number", "completion_date"}, "progress_id = ?", new String[]{String.valueOf(progressId)}, null, null, null);
        while (c.moveToNext()) {
            int dayNumber = c.getInt(c.getColumnIndex("day_number"));
            long dateMillis = c.getLong(c.getColumnIndex("completion_date"));
            completions.put(Integer.valueOf(dayNumber), new Date(dateMillis));
        }
        c.close();
        return completions;
    }

    public long insertProgress(PlanProgress p) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The title goes into the planId column and the plan key into note; startDate and
        // lastReadDate must be non-null because getTime is called on them.
        values.put("planId", p.title);
        values.put("startDate", Long.valueOf(p.startDate.getTime()));
        values.put("lastUpdated", Long.valueOf(p.lastReadDate.getTime()));
        values.put("currentDayIndex", Integer.valueOf(p.currentDay));
        values.put("status", p.status);
        values.put("note", p.getPlanKey());
        try {
            // insertOrThrow raises on a constraint failure such as an unlisted status, which is
            // caught, logged and turned into -1.
            return db.insertOrThrow("plan_progress", null, values);
        } catch (SQLException e) {
            Log.e("ReadingPlanProgress", "Error inserting progress", e);
            return -1;
        }
    }

    /**
     * Changes only lastUpdated, currentDayIndex, status and note on row p.id, leaving planId and
     * startDate as inserted; returns the number of rows changed, 0 when no row has that id.
     */
    public int updateProgress(PlanProgress p) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lastUpdated", Long.valueOf(p.lastReadDate.getTime()));
        values.put("currentDayIndex", Integer.valueOf(p.currentDay));
        values.put("status", p.status);
        values.put("note", p.getPlanKey());
        return db.update("plan_progress", values, "id = ?", new String[]{String.valueOf(p.id)});
    }

    private PlanProgress readProgress(Cursor c) {
        PlanProgress p = new PlanProgress();
        p.id = c.getLong(c.getColumnIndex("id"));
        p.title = c.getString(c.getColumnIndex("planId"));
        p.startDate = new Date(c.getLong(c.getColumnIndex("startDate")));
        p.lastReadDate = new Date(c.getLong(c.getColumnIndex("lastUpdated")));
        p.currentDay = c.getInt(c.getColumnIndex("currentDayIndex"));
        p.status = c.getString(c.getColumnIndex("status"));
        // getColumnIndex returns -1 when the cursor lacks note, and the plan key then becomes an
        // empty string.
        int noteIndex = c.getColumnIndex("note");
        if (noteIndex != -1) {
            p.setPlanKey(c.getString(noteIndex));
        } else {
            p.setPlanKey("");
        }
        return p;
    }
}
