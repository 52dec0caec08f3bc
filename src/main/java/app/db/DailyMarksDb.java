/*
 * Stores marked calendar days in a SQLite table, one row per year, month and day with an integer
 * id. The schema comes from string resources split into one statement per line. Reads go through
 * DailyMarkCursor, which the query helpers get from its factory and leave on the first row, and
 * readMark turns each row into a MarkDate whose timestamp field holds the row id. Callers mostly
 * pass in a MarkDate: ensureMarkTimestamp looks it up or inserts it, removeMarkFor deletes a
 * match, and findMarks, findMarksInMonth and hasMarks read lists or a yes/no answer.
 */
package app.db;

import com.mineto.ace.kjv.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DailyMarksDb extends SQLiteOpenHelper {
    /**
     * Kept so onCreate and onUpgrade can load the schema string resources when the helper first
     * opens the database.
     */
    private final Context context;
    private static final String COL_DAY = "dday";
    private static final String COL_MONTH = "dmonth";
    private static final String COL_YEAR = "dyear";
    private static final String ID_COLUMN = "id";
    private static final String TABLE_DAILYMARKS = "DailyMarks";

    public DailyMarksDb(Context context) {
        // Database name "DailyMarks" at schema version 1; raising the version makes the framework
        // call onUpgrade, which wipes all rows.
        super(context, "DailyMarks", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Splitting on newlines means each SQL statement in the resource must sit on one line; a
        // statement spread over several lines would be executed in broken pieces.
        String[] statements = this.context.getString(R.string.db_rplan2_create).split("\n");
        // One transaction makes table creation all-or-nothing: on a SQLException the error is
        // logged and rethrown, and endTransaction without setTransactionSuccessful rolls the
        // changes back.
        sqLiteDatabase.beginTransaction();
        try {
            executeStatements(sqLiteDatabase, statements);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("Error creating tables", e.toString());
            throw e;
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void executeStatements(SQLiteDatabase db, String[] sql) {
        for (String statement : sql) {
            // Blank lines, such as a trailing newline in the resource, are skipped so only
            // non-empty statements reach execSQL.
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldv, int newv) {
        Log.w("db onupdate", "Upgrading database from version " + oldv + " to " + newv + ", which will destroy all old data");
        // The drop statements run in their own transaction and onCreate then rebuilds in a second
        // one, so every stored mark is lost on any version change.
        String[] statements = this.context.getString(R.string.db_rplan2_drop_create).split("\n");
        sqLiteDatabase.beginTransaction();
        try {
            executeStatements(sqLiteDatabase, statements);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("Error upgrading tables", e.toString());
            throw e;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // Reached only when the drop step succeeded, because a SQLException above is rethrown
        // before this line.
        onCreate(sqLiteDatabase);
    }

    /**
     * Sets search's timestamp to the row id of the first stored row for the same year, month and
     * day, inserting a new row when none exists; after a failed insert the timestamp becomes -1.
     */
    public void ensureMarkTimestamp(MarkDate search) {
        List<MarkDate> result = findMarks(search);
        if (result.size() > 0) {
            MarkDate foundMark = (MarkDate) result.get(0);
            search.setTimestamp(foundMark.getTimestamp());
        } else {
            search.setTimestamp(insertMark(search.getYear(), search.getMonth(), search.getDay()));
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails or a SQLException is caught; there is no
     * duplicate check, so repeated calls add repeated rows for one day.
     */
    public long insertMark(int year, int month, int day) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_YEAR, Integer.valueOf(year));
        initialValues.put(COL_MONTH, Integer.valueOf(month));
        initialValues.put(COL_DAY, Integer.valueOf(day));
        try {
            return getWritableDatabase().insert(TABLE_DAILYMARKS, null, initialValues);
        } catch (SQLException e) {
            Log.e("Error writing new job", e.toString());
            return -1;
        }
    }

    /**
     * Deletes only one matching row; if the same day was inserted twice, the other row stays.
     */
    public void removeMarkFor(MarkDate mark) {
        List<MarkDate> result = findMarks(mark);
        if (result.size() > 0) {
            deleteMark(((MarkDate) result.get(0)).getTimestamp());
        }
    }

    /**
     * Always inserts, even when the day is already stored; ensureMarkTimestamp is the path that
     * avoids duplicate rows.
     */
    public void insertMarkFor(MarkDate mark) {
        mark.setTimestamp(insertMark(mark.getYear(), mark.getMonth(), mark.getDay()));
    }

    /**
     * The id is passed as a bound argument; failures are only logged, so callers cannot tell
     * whether a row was removed.
     */
    public void deleteMark(long id) {
        String[] args = {Long.toString(id)};
        try {
            getWritableDatabase().delete(TABLE_DAILYMARKS, ID_COLUMN + " = ?", args);
        } catch (SQLException e) {
            Log.e("Error deleteing job", e.toString());
        }
    }

    private DailyMarkCursor queryAllMarks() {
        // The "0=0" clause is always true, so every row comes back in year, month, day order;
        // moveToFirst leaves the cursor on row 0 when there is one.
        DailyMarkCursor dbCursor = (DailyMarkCursor) getReadableDatabase().rawQueryWithFactory(new DailyMarkCursor.DailyMarkCursorFactory(), "SELECT id, " + COL_YEAR + ", " + COL_MONTH + ", " + COL_DAY + "  FROM " + TABLE_DAILYMARKS + "  WHERE  0=0  " + " ORDER BY " + COL_YEAR + ", " + COL_MONTH + ", " + COL_DAY, null, null);
        dbCursor.moveToFirst();
        return dbCursor;
    }

    private DailyMarkCursor queryMarksOn(int year, int month, int day) {
        // Starting from the always-true "0=0" lets each filter be appended as " and column =
        // value"; year 5, month 7, day 15 gives " WHERE  0=0   and dyear = 5 and dmonth = 7 and
        // dday = 15".
        String where = " WHERE  0=0  ";
        String whereYear = where + " and " + COL_YEAR + " = " + year;
        String whereMonth = whereYear + " and " + COL_MONTH + " = " + month;
        String whereDay = whereMonth + " and " + COL_DAY + " = " + day;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT id, ");
        sb.append(COL_YEAR);
        sb.append(", ");
        sb.append(COL_MONTH);
        sb.append(", ");
        sb.append(COL_DAY);
        sb.append("  FROM ");
        sb.append(TABLE_DAILYMARKS);
        sb.append(" ");
        sb.append(whereDay);
        sb.append(" ORDER BY ");
        sb.append(COL_YEAR);
        sb.append(", ");
        sb.append(COL_MONTH);
        sb.append(", ");
        sb.append(COL_DAY);
        // The factory makes rawQueryWithFactory return a DailyMarkCursor, which is why this cast
        // holds and the named getters work.
        DailyMarkCursor dbCursor = (DailyMarkCursor) getReadableDatabase().rawQueryWithFactory(new DailyMarkCursor.DailyMarkCursorFactory(), sb.toString(), null, null);
        dbCursor.moveToFirst();
        return dbCursor;
    }

    /**
     * Same query as queryMarksOn without the day filter, so every marked day of one month comes
     * back ordered by day.
     */
    private DailyMarkCursor queryMarksInMonth(int year, int month) {
        String where = " WHERE  0=0  ";
        String whereYear = where + " and " + COL_YEAR + " = " + year;
        String whereMonth = whereYear + " and " + COL_MONTH + " = " + month;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT id, ");
        sb.append(COL_YEAR);
        sb.append(", ");
        sb.append(COL_MONTH);
        sb.append(", ");
        sb.append(COL_DAY);
        sb.append("  FROM ");
        sb.append(TABLE_DAILYMARKS);
        sb.append(" ");
        sb.append(whereMonth);
        sb.append(" ORDER BY ");
        sb.append(COL_YEAR);
        sb.append(", ");
        sb.append(COL_MONTH);
        sb.append(", ");
        sb.append(COL_DAY);
        DailyMarkCursor dbCursor = (DailyMarkCursor) getReadableDatabase().rawQueryWithFactory(new DailyMarkCursor.DailyMarkCursorFactory(), sb.toString(), null, null);
        dbCursor.moveToFirst();
        return dbCursor;
    }

    /**
     * Copies the cursor's current row; the row id goes into the timestamp field, which deleteMark
     * and ensureMarkTimestamp later rely on.
     */
    private MarkDate readMark(DailyMarkCursor cursor) {
        MarkDate dm = new MarkDate();
        dm.setTimestamp(cursor.getId());
        dm.setYear(cursor.getYear());
        dm.setMonth(cursor.getMonth());
        dm.setDay(cursor.getDay());
        return dm;
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Returns a raw List of MarkDate for every row on search's date, empty when none match; the
     * cursor is closed before returning and any close error is swallowed.
     */
    public List findMarks(MarkDate search) {
        List<MarkDate> dates = new ArrayList<>();
        DailyMarkCursor dbCursor = queryMarksOn(search.getYear(), search.getMonth(), search.getDay());
        // moveToPosition(i) walks the rows by index, so the moveToFirst done in the query helper
        // makes no difference here.
        for (int i = 0; i < dbCursor.getCount(); i++) {
            dbCursor.moveToPosition(i);
            dates.add(readMark(dbCursor));
        }
        try {
            dbCursor.close();
        } catch (Exception e) {
        }
        return dates;
    }

    /**
     * Month-wide counterpart of findMarks, filtering on year and month only.
     */
    public List findMarksInMonth(int year, int month) {
        List<MarkDate> dates = new ArrayList<>();
        DailyMarkCursor dbCursor = queryMarksInMonth(year, month);
        for (int i = 0; i < dbCursor.getCount(); i++) {
            dbCursor.moveToPosition(i);
            dates.add(readMark(dbCursor));
        }
        try {
            dbCursor.close();
        } catch (Exception e) {
        }
        return dates;
    }

    /**
     * True when the table holds at least one row; it runs the full ordered query and reads only
     * its count.
     */
    public boolean hasMarks() {
        DailyMarkCursor dbCursor = queryAllMarks();
        boolean result = false;
        if (dbCursor.getCount() > 0) {
            result = true;
        }
        try {
            dbCursor.close();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        super.onOpen(sqLiteDatabase);
    }

    /**
     * Cursor over DailyMarks rows whose getters look up their column by name on each call;
     * getColumnIndexOrThrow throws when a query leaves a column out, so every query here selects
     * id, year, month and day.
     */
    public static class DailyMarkCursor extends SQLiteCursor {
        public DailyMarkCursor(SQLiteDatabase db, SQLiteCursorDriver editDriver, String editTable, SQLiteQuery query) {
            super(db, editDriver, editTable, query);
        }

        public int getDay() {
            return getInt(getColumnIndexOrThrow(DailyMarksDb.COL_DAY));
        }

        public int getMonth() {
            return getInt(getColumnIndexOrThrow(DailyMarksDb.COL_MONTH));
        }

        public int getYear() {
            return getInt(getColumnIndexOrThrow(DailyMarksDb.COL_YEAR));
        }

        public long getId() {
            return getLong(getColumnIndexOrThrow(DailyMarksDb.ID_COLUMN));
        }

        /**
         * Handed to rawQueryWithFactory so SQLite builds DailyMarkCursor instances instead of
         * plain cursors.
         */
        static class DailyMarkCursorFactory implements SQLiteDatabase.CursorFactory {
            DailyMarkCursorFactory() {
            }

            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                return new DailyMarkCursor(db, masterQuery, editTable, query);
            }
        }
    }
}
