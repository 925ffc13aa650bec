/*
 * Stores presentation records in a local SQLite database with three tables: full presentation rows
 * keyed by a local id, a fav table of starred presentationIds, and a tag table of comma-separated
 * tags per presentationId. Fav and tag rows are tied to presentation rows only through the
 * presentationId column, which is how updatePublicWithFavTable and getPresentationsWithTag join
 * them. Several readers take raw SQL from callers and map cursor columns by position, so those
 * queries must return the presentations columns in table order. The fav and tag tables can be
 * dropped by the delete methods, and some writers and readers re-create them first with CREATE
 * TABLE IF NOT EXISTS. Most methods open a connection through the helper and close it before
 * returning; getDefaultPresentationIdPres is the exception and uses the caller's connection.
 */
package com.meldavik.monalisa_mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * SQLiteOpenHelper calls onCreate when the database file is first created and onUpgrade when the
 * stored version is lower than DATABASE_VERSION.
 */
class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "presentationsManager";

    // Presentations table name
    static final String TABLE_PRESENTATIONS = "presentations";
    private static final String TABLE_PRESENTATIONS_FAV = "presentationsFav";
    /**
     * Package-visible so other classes can name this table in the raw SQL strings passed to
     * getAllTags, getAllTagsList and similar readers.
     */
    static final String TABLE_PRESENTATIONS_TAG = "presentationsPublicTag";

    // Presentations Table Columns names
    private static final String KEY_ID = "id";
    /**
     * KEY_MODE, KEY_IS_STARRED and KEY_DEFAULT_STAR are package-visible, unlike most keys, so
     * callers can use them in the WHERE clauses of the query strings they pass in.
     */
    static final String KEY_MODE = "mode";
    private static final String KEY_USER = "user";
    private static final String KEY_PASS = "passwd";
    static final String KEY_IS_STARRED = "isStarred";
    static final String KEY_DEFAULT_STAR = "defaultStar";
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_DESC = "desc";
    private static final String KEY_JSON = "json";
    /**
     * Holds the presentation's non-local id and links rows across all three tables, while KEY_ID
     * is only the local row id.
     */
    private static final String KEY_PRESENTATION_ID = "presentationId";

    /**
     * Holds a comma-separated tag list; the readers remove spaces and split on commas.
     */
    private static final String KEY_TAG = "tag";

    /**
     * The superclass does not open the database here; it is opened lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order fixes the cursor positions 0 to 10 that every row-mapping method reads.
        // INTEGER PRIMARY KEY makes id an alias of the rowid, so an insert without an id gets the
        // next free one. UNSIGNED INTEGER contains INT, so presentationId gets integer affinity.
        String CREATE_PRESENTATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PRESENTATIONS +
                "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_USER + " TEXT, "
                + KEY_PASS + " TEXT, " + KEY_MODE + " INTEGER, " + KEY_IS_STARRED + " INTEGER, "
                + KEY_DEFAULT_STAR + " INTEGER, " + KEY_TITLE + " TEXT, " + KEY_URL + " TEXT, "
                + KEY_DESC + " TEXT, " + KEY_JSON + " TEXT,"+KEY_PRESENTATION_ID+" UNSIGNED INTEGER)";
        db.execSQL(CREATE_PRESENTATIONS_TABLE);
        // All three creates use IF NOT EXISTS, which lets deletePresentations call onCreate to
        // rebuild only the dropped presentations table while the fav and tag rows stay.
        createPresentationFavTable(db);
        createPresentationTagTable(db);

    }


    /**
     * Nothing here makes presentationId unique, so repeated inserts for the same presentation add
     * repeated rows.
     */
    private void createPresentationFavTable(SQLiteDatabase db) {
        String CREATE_PRESENTATIONS_FAV_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PRESENTATIONS_FAV +
                "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_PRESENTATION_ID + " UNSIGNED INTEGER, " + KEY_IS_STARRED + " INTEGER, "
                + KEY_DEFAULT_STAR + " INTEGER)";
        db.execSQL(CREATE_PRESENTATIONS_FAV_TABLE);
    }

    /**
     * UNSIGNED TEXT gives presentationId text affinity, and tag is TEXT, so an all-digit tag keeps
     * its text.
     */
    private void createPresentationTagTable(SQLiteDatabase db) {
        String CREATE_PRESENTATIONS_TAG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PRESENTATIONS_TAG +
                "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_PRESENTATION_ID + " UNSIGNED TEXT, " + KEY_TAG + " TEXT)";
        db.execSQL(CREATE_PRESENTATIONS_TAG_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRESENTATIONS);
        // Upgrading discards fav and tag data along with the presentations before onCreate builds
        // empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRESENTATIONS_FAV);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRESENTATIONS_TAG);

        // Create tables again
        onCreate(db);

    }

    /*
      Methods for the Presentations Table
     */

    // returns whether Shared presentation already exists in database or not
    boolean checkIfExists(Presentation presentation) {
        // Only the row count is used, although all columns are requested.
        SQLiteDatabase db = this.getReadableDatabase();

        // Mode is fixed to "1" here, so only mode-1 rows with the same user and password count as
        // existing.
        Cursor cursor = db.query(TABLE_PRESENTATIONS, new String[]{KEY_ID, KEY_USER, KEY_PASS, KEY_MODE, KEY_IS_STARRED, KEY_DEFAULT_STAR, KEY_TITLE, KEY_URL, KEY_DESC, KEY_JSON,KEY_PRESENTATION_ID}, KEY_MODE + "=? AND " + KEY_USER + "=? AND " + KEY_PASS + "=?", new String[]{"1", String.valueOf(presentation.getUser()), String.valueOf(presentation.getPasswd())}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            db.close();
            return true;
        } else {
            if (cursor != null) cursor.close();
            db.close();
            return false;
        }
    }

    // recreates an empty Favs table and unstars all presentations that are currently starred
    void clearStars() {
        // The drop comes first so the re-create yields an empty fav table.
        deletePresentationsFav();
        SQLiteDatabase db1 = this.getWritableDatabase();
        // The re-create is needed because checkIfRowExistsInTableFav, getAllPresId and
        // deletePresentationFav query the fav table without creating it, and would fail with no
        // such table after the drop.
        createPresentationFavTable(db1);
        db1.close();
        // SELECT * keeps the column order that getAllPresentations maps by position.
        String selectQueryFav = "SELECT * FROM " + TABLE_PRESENTATIONS + " WHERE " + KEY_IS_STARRED + "=1";
        List<Presentation> presentationList = getAllPresentations(selectQueryFav);
        for (Presentation pres : presentationList) {
            pres.setStarred(0);
            pres.setDefaultStar(0);
            // updatePresentation opens and closes its own connection for each starred row, writing
            // the whole row back with both flags cleared.
            updatePresentation(pres);
        }
    }

    // returns whether presentation with defaultStar boolean set to true already exists in database or not
    boolean checkIfStarredDefault(Presentation presentation) {
        SQLiteDatabase db = this.getReadableDatabase();

        // A row counts only when it has this local id and both isStarred and defaultStar equal 1.
        // For example, a starred row with defaultStar 0 gives false.
        Cursor cursor = db.query(TABLE_PRESENTATIONS, new String[]{KEY_ID, KEY_USER, KEY_PASS, KEY_MODE, KEY_IS_STARRED, KEY_DEFAULT_STAR, KEY_TITLE, KEY_URL, KEY_DESC, KEY_JSON,KEY_PRESENTATION_ID}, KEY_IS_STARRED + "=? AND " + KEY_ID + "=? AND " + KEY_DEFAULT_STAR + "=? ", new String[]{"1", String.valueOf(presentation.getId()), "1"}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            db.close();
            return true;
        } else {
            if (cursor != null) cursor.close();
            db.close();
            return false;
        }
    }

    // adding new presentation
    void addPresentation(Presentation presentation) {
        SQLiteDatabase db2 = this.getWritableDatabase();
        // fillValuesWithPresentation leaves out id, so the insert gets a new rowid no matter what
        // presentation.getId() holds.
        ContentValues values = fillValuesWithPresentation(presentation);
        db2.insert(TABLE_PRESENTATIONS, null, values);
        db2.close(); // Closing database connection
    }

    // adding new Favs presentation
    void addPresentationToFavTab(Presentation presentation) {
        SQLiteDatabase db2 = this.getWritableDatabase();
        // Re-created here because deletePresentationsFav or clearStars may have dropped the fav
        // table.
        createPresentationFavTable(db2);
        ContentValues values = new ContentValues();
        values.put(KEY_DEFAULT_STAR, presentation.getDefaultStar());
        values.put(KEY_PRESENTATION_ID, presentation.getPresentationId());
        values.put(KEY_IS_STARRED, presentation.getStarred());
        // A second call for the same presentationId adds a second row. checkIfRowExistsInTableFav
        // then returns the first one found.
        db2.insert(TABLE_PRESENTATIONS_FAV, null, values);
        db2.close(); // Closing database connection
    }

    /**
     * Afterwards addTagToTab and the tag readers re-create the table empty before using it.
     */
    void deleteTagTab() {
        SQLiteDatabase db3 = this.getWritableDatabase();
        String query = "DROP TABLE IF EXISTS " + TABLE_PRESENTATIONS_TAG;
        db3.execSQL(query);
        db3.close(); // Closing database connection
    }

    void addTagToTab(String presentationId, String tag) {
        SQLiteDatabase db1 = this.getWritableDatabase();
        // Creating the table first keeps inserts working after deleteTagTab has dropped it.
        createPresentationTagTable(db1);
        ContentValues values = new ContentValues();
        values.put(KEY_PRESENTATION_ID, presentationId);
        // The tag string may hold several comma-separated tags; getAllTags and
        // getPresentationsWithTag split it.
        values.put(KEY_TAG, tag);
        db1.insert(TABLE_PRESENTATIONS_TAG, null, values);
        db1.close(); // Closing database connection
    }


    // getting single presentation by Id in local memory
    Presentation getPresentation(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // id is the primary key, so at most one row matches. The positional parses throw
        // NumberFormatException if mode, isStarred, defaultStar or presentationId is null or not
        // numeric.
        Cursor cursor = db.query(TABLE_PRESENTATIONS, new String[]{KEY_ID,
                        KEY_USER, KEY_PASS, KEY_MODE, KEY_IS_STARRED, KEY_DEFAULT_STAR, KEY_TITLE, KEY_URL, KEY_DESC,
                        KEY_JSON,KEY_PRESENTATION_ID}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        // Stays null when no row has this id, which is what callers get back.
        Presentation presentation = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            presentation = new Presentation(
                    Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor.getString(3)),
                    Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8), cursor.getString(9),Long.parseLong(cursor.getString(10)));
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
        }
        db.close();
        return presentation;
    }

    // checks if public presentation already exists in database
    Presentation getPresentationPublic(long id) {


        // check if selected presentation exists in database
        SQLiteDatabase db = this.getReadableDatabase();

        // Several rows may share a presentationId; only the first one returned is looked at.
        Cursor cursor = db.query(TABLE_PRESENTATIONS, new String[]{KEY_ID,
                        KEY_USER, KEY_PASS, KEY_MODE, KEY_IS_STARRED, KEY_DEFAULT_STAR, KEY_TITLE, KEY_URL, KEY_DESC,
                        KEY_JSON,KEY_PRESENTATION_ID}, KEY_PRESENTATION_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        Presentation presentation = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            presentation = new Presentation(
                    Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor.getString(3)),
                    Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8), cursor.getString(9),Long.parseLong(cursor.getString(10)));
            // Returns a presentation only when that first row has mode 0. For example, an existing
            // mode-1 row gives null, the same as no row at all.
            cursor.close();
            db.close();
            // return presentation if it exists
            if (presentation.getMode() == 0)
                return presentation;
            else
                return null;
        } else {
            if (cursor != null) cursor.close();
            db.close();
            return null;
        }
    }

    // selects  the local presentation id for a shared presentation
    int getPresentationId(int keyMode, String user, String passwd) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Unlike checkIfExists, the mode comes from the caller. The id of the first matching row
        // is returned, or -1 when none matches.
        Cursor cursor = db.query(TABLE_PRESENTATIONS, new String[]{KEY_ID, KEY_USER, KEY_PASS, KEY_MODE, KEY_IS_STARRED, KEY_DEFAULT_STAR, KEY_TITLE, KEY_URL, KEY_DESC, KEY_JSON,KEY_PRESENTATION_ID}, KEY_MODE + "=? AND " + KEY_USER + "=? AND " + KEY_PASS + "=?", new String[]{String.valueOf(keyMode), user, passwd}, null, null, null, null);
        int id = -1;
        // Logged before the lookup, so this line always shows -1.
        Log.v("MONALISA", "ID check = " + user + " " + id);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Presentation presentation = new Presentation(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor.getString(3)),
                    Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getString(9),Long.parseLong(cursor.getString(10)));
            id = presentation.getId();
            Log.v("MONALISA", "ID check = " + user + " " + id + " " + cursor.getCount());
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
        }
        db.close();
        return id;
    }

    // returns the presentation stored with the given presentationId, or null
    private Presentation getPresentationForPresId(String presentationId ) {
        SQLiteDatabase db = this.getReadableDatabase();

        // presentationId has integer affinity and a bound string has none, so SQLite converts "42"
        // to 42 before comparing and it matches the stored integer. Any mode matches here, unlike
        // getPresentationPublic.
        Cursor cursor = db.query(TABLE_PRESENTATIONS, new String[]{KEY_ID, KEY_USER,
                KEY_PASS, KEY_MODE, KEY_IS_STARRED, KEY_DEFAULT_STAR, KEY_TITLE, KEY_URL, KEY_DESC, KEY_JSON,KEY_PRESENTATION_ID}, KEY_PRESENTATION_ID + "=?", new String[]{presentationId}, null, null, null, null);
        Presentation presentation;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            presentation = new Presentation(
                    Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2),
                    Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)),
                    Integer.parseInt(cursor.getString(5)), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9),Long.parseLong(cursor.getString(10)));
            cursor.close();
            db.close();

            return presentation;
        } else {
            if (cursor != null) cursor.close();
            db.close();
            return null;
        }
    }

    // return all presentations matching a query
    List<Presentation> getAllPresentations(String selectQuery) {
        // The query must return the presentations columns in table order, as SELECT * FROM
        // presentations does. With no rows the list comes back empty, not null.
        List<Presentation> presentationList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Presentation presentation = new Presentation();
                presentation.setId(Integer.parseInt(cursor.getString(0)));
                presentation.setUser(cursor.getString(1));
                presentation.setPasswd(cursor.getString(2));
                presentation.setMode(Integer.parseInt(cursor.getString(3)));
                    // Integer columns come back as strings and are parsed. A null value throws
                    // NumberFormatException and ends the whole read.
                    presentation.setStarred(Integer.parseInt(cursor.getString(4)));
                presentation.setDefaultStar(Integer.parseInt(cursor.getString(5)));
                presentation.setTitle(cursor.getString(6));
                presentation.setUrl(cursor.getString(7));
                presentation.setDesc(cursor.getString(8));
                presentation.setJson(cursor.getString(9));
                // presentationId is read as a long, matching the UNSIGNED INTEGER column.
                presentation.setPresentationId(Long.parseLong(cursor.getString(10)));
                presentationList.add(presentation);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        db.close();
        return presentationList;
    }

    // return the distinct tags of all tag rows matching a query
    String[] getAllTags(String selectQuery) {
        // The query must return tag-table rows, whose third column (index 2) is the tag string.
        List<String[]> allTags = new ArrayList<String[]>();
        Set<String> allT = new HashSet<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The table is re-created first so the query works after deleteTagTab.
        createPresentationTagTable(db);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // For example, "red, blue" becomes "red,blue" and then {"red","blue"}. A doubled
                // comma such as "a,,b" yields an empty-string tag, and a null tag column throws
                // NullPointerException.
                String[] t = cursor.getString(2).replace(" ", "").split(",");
                allTags.add(t);


            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        for (String temp[] : allTags) {
            // The HashSet drops duplicates across rows, so "a,b" and "b,c" give three tags.
            Collections.addAll(allT, temp);
        }
        // The array follows the set's iteration order, so tags come back in no defined order. An
        // empty table gives a zero-length array.
        Object[] ats = allT.toArray();
        String[] tagss = new String[allT.size()];
        for (int i = 0; i < allT.size(); i++) {
            tagss[i] = ats[i].toString();
        }
        db.close();
        return tagss;
    }

    /**
     * Reads the tags the same way as getAllTags, but returns them as a list. Its order also comes
     * from the HashSet.
     */
    List<String> getAllTagsList(String selectQuery) {
        List<String[]> allT1 = new ArrayList<>();
        Set<String> allT = new HashSet<>();
        List<String> allT2 = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        createPresentationTagTable(db);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String[] t = cursor.getString(2).replace(" ", "").split(",");
                allT1.add(t);


            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        for (String temp[] : allT1) {
            Collections.addAll(allT, temp);
        }
        allT2.addAll(allT);
        db.close();
        return allT2;

    }

    /**
     * Scans every tag row, not a caller's query, and collects the matching presentations.
     */
    List<Presentation> getPresentationsWithTag(String tag) {
        List<Presentation> pres = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_PRESENTATIONS_TAG;

        List<String> aTags = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        createPresentationTagTable(db);
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The row's tags are read as getAllTags reads them, without spaces and split on commas, and
        // a tag matches only a whole one of them.
        String r = "(.*,)?(" + Pattern.quote(tag).replace("|", "\\E|\\Q") + ")(,.*)?"; // matches rows whose tags contain any of the "|"-separated tags
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String presId = cursor.getString(1);
                String tags = cursor.getString(2);
                // Spaces are removed only from the row's tags, not from the searched tag.
                boolean m = Pattern.matches(r, tags.replace(" ", ""));
                Log.v("MONALISA", "TAG MAP1 = " + m + " " + r + " " + tags + " " + cursor.getColumnCount());
                if (m) {

                    // getPresentationPublic returns null when the presentationId has no row or a
                    // non-zero mode, so the list can hold nulls. Two matching tag rows for one
                    // presentationId add it twice. A non-numeric presentationId throws
                    // NumberFormatException.
                    pres.add(getPresentationPublic(Long.parseLong(presId)));
                    aTags.add(presId);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        Log.v("MONALISA", "TAG MAP1 = " + aTags.size());
        db.close();
        return pres;
    }

    // Get total presentations count
    int getPresentationsCount() {
        // The count comes from the cursor's row count, so every row is fetched to count them.
        String countQuery = "SELECT * FROM " + TABLE_PRESENTATIONS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        db.close();
        return count;
    }

    // Get total starred  presentations count
    int getStarredPresentationsCount() {
        // Counts only rows with isStarred exactly 1.
        String countQuery = "SELECT * FROM " + TABLE_PRESENTATIONS + " WHERE " + KEY_IS_STARRED + "=1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        db.close();
        return count;
    }

    /**
     * Re-reads the starred presentationIds from the fav table and brings each one up to date.
     */
    void updatePublicWithFavTable() {
        // The ids are read completely before the loop, so the fav deletions made by updatePres do
        // not change the list being walked.
        List<String> list = getAllPresId();
        // Walks the list from last to first.
        for (int v = list.size() - 1; v > -1; v--)
            updatePres(list.get(v));
    }

    /**
     * If the presentation is stored locally, it is marked starred. Otherwise its fav rows are
     * removed.
     */
    private void updatePres(String id) {
        // Finds the first presentations row with this presentationId, in any mode.
        Presentation presentation = getPresentationForPresId(id);
        if (presentation != null) {
            presentation.setStarred(1);
            // Writes the whole row back, with isStarred now 1.
            updatePresentation(presentation);
        }
        else{
            // Removes every fav row with this presentationId, so a starred fav entry whose
            // presentation is gone is dropped.
            deletePresentationFav(Long.parseLong(id));

        }
    }

    // returns the id of the first presentation in the query result with an id greater than the given one, or -1
    int getNextPresentationId(int id, String selectQueryFav) {
        int nextId;
        int size;
        // The result depends on the query's row order, because the scan takes the first larger id
        // in list order. For ids [3,5,8] and id 5 it returns 8, and for id 8 it returns -1.
        List<Presentation> presentationList = getAllPresentations(selectQueryFav);

        nextId = -1;
        size = presentationList.size();

        for (int i = 0; i < size; i++) {
            if (presentationList.get(i).getId() > id) {
                nextId = presentationList.get(i).getId();
                break;
            }
        }
        return nextId;
    }

    int getFirstPresentationId(String selectQueryFav) {
        List<Presentation> presentationList = getAllPresentations(selectQueryFav);
        // An empty result gives 0 here, not -1 as in the next and previous lookups.
        int nextId = 0;
        if (presentationList.size() > 0)
            nextId = presentationList.get(0).getId();

        return nextId;
    }

    // returns the id of the last presentation in the query result with an id smaller than the given one, or -1
    int getPrevPresentationId(int id, String selectQueryFav) {
        int prevId;

        int size;
        List<Presentation> presentationList = getAllPresentations(selectQueryFav);

        prevId = -1;
        size = presentationList.size();

        // Scans from the end of the list. For ids [3,5,8] and id 5 it returns 3, and for id 3 it
        // returns -1.
        for (int i = size - 1; i >= 0; i--) {
            if (presentationList.get(i).getId() < id) {
                prevId = presentationList.get(i).getId();
                break;
            }
        }
        return prevId;
    }

    int getLastPresentationId(String selectQueryFav) {
        int lastId;

        List<Presentation> presentationList = getAllPresentations(selectQueryFav);
        // The query must return at least one row. With none, size() - 1 is -1 and get throws
        // IndexOutOfBoundsException.
        lastId = presentationList.get(presentationList.size() - 1).getId();
        return lastId;
    }

    // returns the local id of the first presentation matching the query, or -1
    int getDefaultPresentationId(String selectQueryFav) {
        // The query must return presentations columns in table order, because the first row is
        // mapped by position before its local id is taken.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQueryFav, null);
        int id = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Presentation presentation = new Presentation(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor.getString(3)),
                    Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getString(9),Long.parseLong(cursor.getString(10)));
            id = presentation.getId();
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
        }
        db.close();
        return id;
    }

    /**
     * Uses the caller's database and does not close it; the caller keeps ownership of that
     * connection.
     */
    long getDefaultPresentationIdPres(String selectQueryFav,SQLiteDatabase db) {

        Cursor cursor = db.rawQuery(selectQueryFav, null);
        long id = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Presentation presentation = new Presentation(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor.getString(3)),
                    Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getString(9),Long.parseLong(cursor.getString(10)));
            // Returns the presentationId as a long, not the local id, or -1 when the query returns
            // nothing.
            id = presentation.getPresentationId();
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
        }
       return id;
    }

   // Updating a single presentation
    int updatePresentation(Presentation presentation) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = fillValuesWithPresentation(presentation);
        // Matches on the local id and returns the number of rows changed, 0 when no row has that
        // id.
        int ans = db.update(TABLE_PRESENTATIONS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(presentation.getId())});
        db.close();
        return ans;
    }

    /**
     * Covers every column except id, so inserts get a new rowid and updates never change the key.
     */
    private ContentValues fillValuesWithPresentation(Presentation presentation) {
        ContentValues values = new ContentValues();

        values.put(KEY_USER, presentation.getUser());
        values.put(KEY_PASS, presentation.getPasswd());
        values.put(KEY_MODE, presentation.getMode());
        values.put(KEY_IS_STARRED, presentation.getStarred());
        values.put(KEY_DEFAULT_STAR, presentation.getDefaultStar());
        values.put(KEY_TITLE, presentation.getTitle());
        values.put(KEY_URL, presentation.getUrl());
        values.put(KEY_DESC, presentation.getDesc());
        values.put(KEY_JSON, presentation.getJson());
        values.put(KEY_PRESENTATION_ID, presentation.getPresentationId());
        return values;
    }

  // Deleting a single presentation
    void deletePresentation(Presentation presentation) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the presentations row is removed. Fav and tag rows with its presentationId stay.
        db.delete(TABLE_PRESENTATIONS, KEY_ID + " = ?",
                new String[]{String.valueOf(presentation.getId())});
        db.close();
    }

    void deletePresentationFav(Long presentationId) {
        SQLiteDatabase db2 = this.getWritableDatabase();
        // Deletes every fav row for this presentationId, including duplicates.
        db2.delete(TABLE_PRESENTATIONS_FAV, KEY_PRESENTATION_ID + " = ?",
                new String[]{String.valueOf(presentationId)});
        db2.close();
    }

    // Deleting presentations of the given mode
    void deleteModePresentation(int mode) {
        // Removes all rows of that mode; mode 1 is the mode checkIfExists looks for.
        SQLiteDatabase db1 = this.getWritableDatabase();
        db1.delete(TABLE_PRESENTATIONS, KEY_MODE + " = ?",
                new String[]{String.valueOf(mode)});
        db1.close();
    }

    /**
     * Drops the presentations table itself and creates it again empty.
     */
    void deletePresentations() {
        SQLiteDatabase db1 = this.getWritableDatabase();
        String query = "DROP TABLE IF EXISTS " + TABLE_PRESENTATIONS;
        db1.execSQL(query);
        // onCreate re-creates only the missing presentations table; the fav and tag tables and
        // their rows are kept by IF NOT EXISTS.
        onCreate(db1);
        db1.close();
    }

    void deletePresentationsFav() {
        SQLiteDatabase db1 = this.getWritableDatabase();
        // Unlike deletePresentations, nothing is re-created here, so the fav table is missing
        // until clearStars or addPresentationToFavTab creates it.
        String query = "DROP TABLE IF EXISTS " + TABLE_PRESENTATIONS_FAV;
        db1.execSQL(query);
        db1.close();
    }

    // returns the row id of the given presentationId in the presentationsFav table, or -1 if it is not there
   int checkIfRowExistsInTableFav(Long presentationId) {
        SQLiteDatabase db=this.getReadableDatabase();
        // Only the first matching row's id is returned when duplicates exist.
        Cursor cursor = db.query
                (TABLE_PRESENTATIONS_FAV, new String[]{KEY_ID, KEY_PRESENTATION_ID, KEY_IS_STARRED, KEY_DEFAULT_STAR}, KEY_PRESENTATION_ID + "=?",
                        new String[]{String.valueOf(presentationId)}, null, null, null, null);
        int id = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            Log.v("MONALISA", "FAV LIST 0- " + cursor.getString(0));
            id = Integer.parseInt(cursor.getString(0));

            cursor.close();
            db.close();
        } else {
            if (cursor != null) cursor.close();
            db.close();
        }
        return id;
    }

    public List<String> getAllPresId() {
        SQLiteDatabase db3 = this.getWritableDatabase();
        // Only fav rows with isStarred 1 are read.
        Cursor cursor = db3.query(TABLE_PRESENTATIONS_FAV, new String[]{KEY_ID, KEY_PRESENTATION_ID
                        , KEY_IS_STARRED, KEY_DEFAULT_STAR}, KEY_IS_STARRED + " =?",
                new String[]{"1"}, null, null, null, null);
        List<String> list = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // The column is looked up by name, so this does not depend on column
                    // positions.
                    int pre = cursor.getColumnIndex(KEY_PRESENTATION_ID);
                    String presId = cursor.getString(pre);
                    // Ids are kept as strings in query order, and duplicates are kept.
                    list.add(presId);

                } while (cursor.moveToNext());
                cursor.close();
            }
        } else {
            if (cursor != null) cursor.close();
        }
        db3.close();
        return list;
    }

}
