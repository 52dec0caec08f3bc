/*
 * Owns a single-table SQLite database of favorite verses and maps its rows to Favorite objects.
 * Row queries and count queries go through FavoriteCursor, which reads columns by name. The paging
 * methods first run a count with the same filter to set totalCount, then fetch one page ordered by
 * volume, chapter and subchapter. Book titles are loaded once at construction, and toFavorite
 * turns each row's volume into a display name through them. Each read method moves its cursor to
 * the first row, copies the rows out and closes the cursor before returning.
 */
package bible.favorites;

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
import java.util.Collections;
import java.util.List;

public class FavoritesDbHelper extends SQLiteOpenHelper {

    /**
     * Set by getPage and getPageByTag to the number of rows matching the filter across all pages,
     * not just the returned page. It keeps its previous value if the count cursor has no rows.
     */
    public int totalCount = 0;
    /**
     * Together with offset and startVolume, records the arguments of the latest page request; each
     * getPage or getPageByTag call overwrites them.
     */
    private int limit = 20;
    private int offset = 0;
    private int startVolume = 0;
    /**
     * Old Testament titles followed by New Testament titles, so volume n maps to index n - 1.
     */
    List bookNames = new ArrayList();

    public FavoritesDbHelper(Context context) {
        // Database name and schema version 1. A higher version makes the framework call onUpgrade,
        // which discards every stored favorite.
        super(context, "BibleFavorites", null, 1);
        loadBookNames(context);
    }

    /**
     * Volume is bound as a parameter while chapter and subchapter are appended as int literals.
     * Volume matching is an exact string comparison, so "5" and "05" do not match each other.
     */
    private FavoriteCursor queryByReference(Favorite favorite) {
        String sql = "SELECT id, volume, chapter, subChapter, tags ";
        sql += " FROM BibleFavorites ";
        String where = " WHERE  0=0 ";
        where += " and volume = ?"
                + " and chapter = " + favorite.getChapter()
                + " and subchapter = " + favorite.getSubchapter();
        sql += where;
        sql += " ORDER BY volume ";

        String[] args = {String.valueOf(favorite.getVolume())};
        FavoriteCursor c = (FavoriteCursor) getReadableDatabase().rawQueryWithFactory(new FavoriteCursor.FavoriteCursorFactory(), sql, args, null);
        c.moveToFirst();
        return c;
    }

    private List loadBookNames(Context ctx) {
        // Cleared first so a repeated call does not append the titles twice.
        bookNames.clear();
        Collections.addAll(bookNames, ctx.getResources().getStringArray(R.array.book_title_list_old_testament));
        Collections.addAll(bookNames, ctx.getResources().getStringArray(R.array.book_title_list_new_testament_t));
        return bookNames;
    }

    private Favorite toFavorite(FavoriteCursor c) {
        final Favorite favorite = new Favorite();
        favorite.setId(c.getId());
        favorite.setVolume(c.getVolume());
        // "03" parses to 3 and maps to index 2. A non-numeric volume throws NumberFormatException,
        // and a number outside the list throws IndexOutOfBoundsException.
        final Integer integer = Integer.parseInt(favorite.getVolume());
        favorite.setBookName((String) bookNames.get(integer - 1));
        favorite.setChapter(c.getChapter());
        favorite.setSubchapter(c.getSubchapter());
        favorite.setTags(c.getTags());
        return favorite;
    }

    private void executeStatements(SQLiteDatabase db, String[] sqlStatements) {
        String sql;
        for (String sqlStatement : sqlStatements) {
            sql = sqlStatement;
            // Blank pieces left by splitting are skipped so execSQL never receives an empty
            // statement.
            if (sql.trim().length() > 0)
                db.execSQL(sql);
        }
    }

    private FavoriteCursor queryPage(int startVolume, int limit, int offset) {
        String sql = "SELECT id, volume, chapter, subChapter, tags ";
        sql += " FROM BibleFavorites ";
        String where = " WHERE  0=0 ";
        where += " and volume >= '" + (startVolume > 9 ? startVolume : ("0" + startVolume)) + "'";
        sql += where;
        sql += " ORDER BY volume, ";
        sql += " chapter, subChapter ";
        // OFFSET is added only when positive. For example, limit 20 with offset 40 returns rows 41
        // to 60.
        sql += " LIMIT " + limit + (offset > 0 ? " OFFSET " + offset : "");

        FavoriteCursor c = (FavoriteCursor) getReadableDatabase().rawQueryWithFactory(new FavoriteCursor.FavoriteCursorFactory(), sql, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Uses the same volume filter as queryPage but no paging, so the count spans every page. The
     * single row is read through getCountResult by its "cnt" alias.
     */
    private FavoriteCursor countFrom(int startVolume, int limit, int offset) {
        String sql = "SELECT count(*) as cnt ";
        sql += " FROM BibleFavorites ";
        String where = " WHERE  0=0 ";
        where += " and volume >= '" + (startVolume > 9 ? startVolume : ("0" + startVolume)) + "'";
        sql += where;

        FavoriteCursor c = (FavoriteCursor) getReadableDatabase().rawQueryWithFactory(new FavoriteCursor.FavoriteCursorFactory(), sql, null, null);
        c.moveToFirst();

        return c;
    }

    private FavoriteCursor countByTag(int startVolume, int limit, int offset, String tags) {
        String sql = "SELECT count(*) as cnt ";
        sql += " FROM BibleFavorites ";
        // Same volume and tag filter as queryPageByTag. SQLite LIKE ignores ASCII case, % and _
        // inside tags act as wildcards, and empty tags give "%%", which matches every non-null
        // tags value.
        String where = " WHERE  volume >= '" + (startVolume > 9 ? startVolume : ("0" + startVolume)) + "'";
        where += " and tags LIKE ?";
        sql += where;

        // Tags are trimmed here and in queryPageByTag, so the count matches the page.
        String[] args = {"%" + tags.trim() + "%"};
        FavoriteCursor c = (FavoriteCursor) getReadableDatabase().rawQueryWithFactory(new FavoriteCursor.FavoriteCursorFactory(), sql, args, null);
        c.moveToFirst();

        return c;
    }

    private FavoriteCursor queryPageByTag(int startVolume, int limit, int offset, String tags) {
        String sql = "SELECT id, volume, chapter, subChapter, tags ";
        sql += " FROM BibleFavorites ";
        String where = " WHERE   volume >= '" + (startVolume > 9 ? startVolume : ("0" + startVolume)) + "'";
        where += " and tags LIKE ?";
        sql += where;
        sql += " ORDER BY volume, ";
        sql += " chapter, subChapter ";
        sql += " LIMIT " + limit + (offset > 0 ? " OFFSET " + offset : "");

        String[] args = {"%" + tags.trim() + "%"};
        FavoriteCursor c = (FavoriteCursor) getReadableDatabase().rawQueryWithFactory(new FavoriteCursor.FavoriteCursorFactory(), sql, args, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Returns every row for the verse. Nothing in the schema prevents duplicates, so the list can
     * hold more than one entry. Close failures are swallowed.
     */
    public List findByReference(Favorite favorite) {
        List favorites = new ArrayList();
        FavoriteCursor c = queryByReference(favorite);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            favorites.add(toFavorite(c));
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }

        return favorites;
    }

    public List listAllFormatted() {
        // Takes up to 3000 rows from volume '01' onward and, through getPage, also resets
        // totalCount and the stored paging fields.
        List<Favorite> favoriteList = getPage(1, 3000, 0);
        List formatted = new ArrayList();
        for (Favorite favorite : favoriteList) {
            formatted.add(favorite.formatWithBookAndTags());
        }
        return formatted;
    }


    /**
     * Returns the new row id, or -1 on failure. No duplicate check happens here; hasFavorite can
     * be called first.
     */
    public long insertFavorite(String volume, long chapter, long subchapter, String tags) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("volume", volume);
        initialValues.put("chapter", chapter);
        initialValues.put("subchapter", subchapter);
        initialValues.put("tags", tags);
        try {
            return this.getWritableDatabase().insert("BibleFavorites", null, initialValues);
        } catch (SQLException ex) {
            Log.e("Error writing new job", ex.toString());
        }
        return -1;
    }

    public boolean hasFavorite(String volume, String chapter, String subChapter) {
        String sql = "SELECT count(*) as cnt ";
        sql += " FROM BibleFavorites ";
        String where = " WHERE  0=0 ";
        where += " and volume = ?";
        where += " and chapter = ?";
        where += " and subChapter = ?";
        sql += where;

        // All three values are bound as text, so volume must be written exactly as stored.
        String[] args = {String.valueOf(volume), String.valueOf(chapter), String.valueOf(subChapter)};
        FavoriteCursor c = (FavoriteCursor) getReadableDatabase().rawQueryWithFactory(new FavoriteCursor.FavoriteCursorFactory(), sql, args, null);
        c.moveToFirst();

        int cnt = 0;
        // A count query yields one row; the loop keeps the last count read, and cnt stays 0 if
        // there is none.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            cnt = c.getCountResult();
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
        return cnt > 0;
    }

    public void deleteById(long id) {

        String[] args = {Long.toString(id)};
        try {
            // Deleting an id with no row affects nothing and raises no error.
            this.getWritableDatabase().delete("BibleFavorites", "id" + "=?", args);
        } catch (SQLException ex) {
            Log.e("Error deleting job", ex.toString());
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Chapter and subChapter are parsed before any query, so non-numeric input throws
     * NumberFormatException and deletes nothing. Every duplicate row for the verse is removed.
     */
    public void deleteByReference(String volume, String chapter, String subChapter) {
        Favorite favorite = new Favorite();
        favorite.setVolume(volume);
        favorite.setChapter(Integer.parseInt(chapter));
        favorite.setSubchapter(Integer.parseInt(subChapter));
        List matches = findByReference(favorite);
        if (matches.size() > 0) {
            for (Object match : matches) {
                deleteById(((Favorite) match).getId());
            }
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }


    /**
     * The count query runs and closes before the page query opens, so at most one of these cursors
     * is open at a time.
     */
    public List getPage(int startVolume, int limit, int offset) {

        this.startVolume = startVolume;
        this.limit = limit;
        this.offset = offset;
        FavoriteCursor cnt = countFrom(startVolume, limit, offset);
        for (int i = 0; i < cnt.getCount(); i++) {
            cnt.moveToPosition(i);
            this.totalCount = cnt.getCountResult();
        }
        try {
            cnt.close();
        } catch (Exception ignored) {
        }

        List favorites = new ArrayList();
        FavoriteCursor c = queryPage(startVolume, limit, offset);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Favorite favorite = toFavorite(c);
            favorites.add(favorite);
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }

        return favorites;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements and supplies the value insertFavorite returns. Splitting on
        // "###" yields this single statement.
        String sql = "CREATE TABLE BibleFavorites ( id INTEGER PRIMARY KEY\tAUTOINCREMENT, volume TEXT, chapter INTEGER, subchapter INTEGER, tags TEXT)";
        String[] sqlStatements = sql.split("###");
        Log.e(" sql length ", "" + sqlStatements.length);
        // The transaction rolls back a partly built schema. The rethrown exception makes opening
        // the database fail instead of continuing without the table.
        db.beginTransaction();
        try {
            executeStatements(db, sqlStatements);
            db.setTransactionSuccessful();
        } catch (SQLException sQLException) {
            Log.e("Error creating tables ", sQLException.toString());
            throw sQLException;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("db onupdate", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Drops the table with all saved favorites, then onCreate rebuilds it empty in its own
        // transaction.
        String sql = "DROP TABLE IF EXISTS BibleFavorites";
        String[] sqlStatements = sql.split("\n");

        // Drop older table if existed
        db.beginTransaction();
        try {
            executeStatements(db, sqlStatements);
            db.setTransactionSuccessful();
        } catch (SQLException sQLException) {
            Log.e("Error upgrading tables ", sQLException.toString());
            throw sQLException;
        } finally {
            db.endTransaction();
        }
        // Create tables again
        onCreate(db);
    }

    /**
     * Same two-step count-then-page flow as getPage, with the LIKE tag filter added to both
     * queries.
     */
    public List getPageByTag(int startVolume, int limit, int offset, String tags) {
        this.startVolume = startVolume;
        this.limit = limit;
        this.offset = offset;
        FavoriteCursor cnt = countByTag(startVolume, limit, offset, tags);
        for (int i = 0; i < cnt.getCount(); i++) {
            cnt.moveToPosition(i);
            this.totalCount = cnt.getCountResult();
        }
        try {
            cnt.close();
        } catch (Exception ignored) {
        }

        List favorites = new ArrayList();
        FavoriteCursor c = queryPageByTag(startVolume, limit, offset, tags);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Favorite favorite = toFavorite(c);
            favorites.add(favorite);
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
        return favorites;
    }

    /**
     * Each getter looks up its column by name on every call and throws IllegalArgumentException if
     * the current query lacks it. getCountResult works only on count queries, and the other
     * getters only on row queries.
     */
    public static class FavoriteCursor extends SQLiteCursor {
        public FavoriteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        public int getChapter() {
            return getInt(getColumnIndexOrThrow("chapter"));
        }

        public String getTags() {
            return getString(getColumnIndexOrThrow("tags"));
        }

        public int getSubchapter() {
            return getInt(getColumnIndexOrThrow("subchapter"));
        }

        public String getVolume() {
            return getString(getColumnIndexOrThrow("volume"));
        }

        public long getId() {
            return getLong(getColumnIndexOrThrow("id"));
        }

        public int getCountResult() {
            return getInt(getColumnIndexOrThrow("cnt"));
        }

        /**
         * Passed to rawQueryWithFactory so that the returned cursor can be cast to FavoriteCursor.
         */
        static class FavoriteCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                return new FavoriteCursor(db, driver, editTable, query);
            }
        }
    }
}
