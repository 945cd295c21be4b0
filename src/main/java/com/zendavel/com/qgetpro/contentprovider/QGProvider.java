/*
 * Exposes a group of SQLite tables to other components through content URIs: one path per table, a
 * "_NoNotify" twin of each, and a raw SQL path. Each call matches the URI against the static
 * UriMatcher to get an integer code, picks the table from that code, and runs the operation on the
 * database from the open helper created in onCreate. Writes through a plain path then call
 * notifyChange on that same URI, while writes through a twin path skip it. Cursors from query
 * register on the queried URI, so they hear about writes made through that exact path. query
 * serves only the plain table paths and the raw SQL path.
 */
package com.zendavel.com.qgetpro.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class QGProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zendavel.qget.qgetprotablet";
    /**
     * Codes 0 to 12 belong to the notifying paths; code 0, the raw SQL path, is handled only by
     * query, so the write methods reject it.
     */
    private static final int TYPE_rawQuery = 0;
    private static final int TYPE_PersonalProfile = 1;
    private static final int TYPE_Member = 2;
    private static final int TYPE_TaskInfo = 3;
    private static final int TYPE_HGTaskInfo = 4;
    private static final int TYPE_BTSearchInfo = 5;
    private static final int TYPE_Settings = 6;
    private static final int TYPE_Favoriteweb = 7;
    private static final int TYPE_DSEnvironment = 8;
    private static final int TYPE_FirstEnterDs = 9;
    private static final int TYPE_BtDisclaimers = 10;
    private static final int TYPE_NowLoginUser = 11;
    private static final int TYPE_BtFileFolderInfo = 12;

    /**
     * Each _NoNotify code is its plain code plus 100, which lets every write method tell the pair
     * apart with one test, type < 100. A new table needs a pair that keeps this gap, for example
     * 13 and 113; a plain code of 100 or more would silently stop notifying.
     */
    private static final int TYPE_PersonalProfile_NoNotify = 101;
    private static final int TYPE_Member_NoNotify = 102;
    private static final int TYPE_TaskInfo_NoNotify = 103;
    private static final int TYPE_HGTaskInfo_NoNotify = 104;
    private static final int TYPE_BTSearchInfo_NoNotify = 105;
    private static final int TYPE_Settings_NoNotify = 106;
    private static final int TYPE_Favoriteweb_NoNotify = 107;
    private static final int TYPE_DSEnvironment_NoNotify = 108;
    private static final int TYPE_FirstEnterDs_NoNotify = 109;
    private static final int TYPE_BtDisclaimers_NoNotify = 110;
    private static final int TYPE_NowLoginUser_NoNotify = 111;
    private static final int TYPE_BtFileFolderInfo_NoNotify = 112;

    /**
     * Suffix appended to a table path to form its twin path, so "Member" becomes
     * "Member_NoNotify"; the same string is used when registering the twins below, so the URIs and
     * matcher entries stay in step.
     */
    private static final String NoNotify = "_NoNotify";

    /**
     * Twin URIs write to the same tables as the plain ones but raise no change notification, so
     * open cursors keep their old rows until something else notifies them.
     */
    public static Uri uriPersonalProfile_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "PersonalProfile" + NoNotify);
    public static Uri uriMember_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "Member" + NoNotify);
    public static Uri uriTaskInfo_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "TaskInfo" + NoNotify);
    public static Uri uriHGTaskInfo_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "HGTaskInfo" + NoNotify);
    public static Uri uriBTSearchInfo_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "BTSearchInfo" + NoNotify);
    public static Uri uriSettings_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "Settings" + NoNotify);
    public static Uri uriFavoriteweb_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "FavoriteWeb" + NoNotify);
    public static Uri uriDSEnvironment_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "DSEnvironment" + NoNotify);
    public static Uri uriFirstEnterDs_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "FirstEnterDs" + NoNotify);
    public static Uri uriBtDisclaimers_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "BtDisclaimers" + NoNotify);
    public static Uri uriNowLoginUser_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "NowLoginUser" + NoNotify);
    public static Uri uriBtFileFolderInfo_NoNotify = Uri.parse("content://" + AUTHORITY + "/" + "BT_FileFolderInfo" + NoNotify);
    public static String uriRawQuery = "content://" + AUTHORITY + "/rawQuery/";
    /**
     * Points at the PersonalProfile path, the same table that uriPersonalProfile_NoNotify reaches
     * without notification.
     */
    public static Uri uriEntry = Uri.parse("content://" + AUTHORITY + "/PersonalProfile");
    public static Uri uriMember = Uri.parse("content://" + AUTHORITY + "/Member");
    public static Uri uriTaskInfo = Uri.parse("content://" + AUTHORITY + "/TaskInfo");
    public static Uri uriHGTaskInfo = Uri.parse("content://" + AUTHORITY + "/HGTaskInfo");
    public static Uri uriBTSearchInfo = Uri.parse("content://" + AUTHORITY + "/BTSearchInfo");
    public static Uri uriSettings = Uri.parse("content://" + AUTHORITY + "/Settings");
    public static Uri uriFavoriteweb = Uri.parse("content://" + AUTHORITY + "/FavoriteWeb");
    public static Uri uriDSEnvironment = Uri.parse("content://" + AUTHORITY + "/DSEnvironment");
    public static Uri uriFirstEnterDs = Uri.parse("content://" + AUTHORITY + "/FirstEnterDs");
    public static Uri uriBtDisclaimers = Uri.parse("content://" + AUTHORITY + "/BtDisclaimers");
    public static Uri uriNowLoginUser = Uri.parse("content://" + AUTHORITY + "/NowLoginUser");
    public static Uri uriBtFileFolderInfo = Uri.parse("content://" + AUTHORITY + "/BT_FileFolderInfo");

    /**
     * An unregistered URI matches as UriMatcher.NO_MATCH, which is -1; every method sends that to
     * its default branch, which throws.
     */
    private static final UriMatcher m_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" matches exactly one path segment of any text, which is how the SQL statement
        // appended to uriRawQuery is accepted.
        m_urlMatcher.addURI(AUTHORITY, "rawQuery/*", TYPE_rawQuery);
        m_urlMatcher.addURI(AUTHORITY, "PersonalProfile", TYPE_PersonalProfile);
        m_urlMatcher.addURI(AUTHORITY, "Member", TYPE_Member);
        m_urlMatcher.addURI(AUTHORITY, "TaskInfo", TYPE_TaskInfo);
        m_urlMatcher.addURI(AUTHORITY, "HGTaskInfo", TYPE_HGTaskInfo);
        m_urlMatcher.addURI(AUTHORITY, "BTSearchInfo", TYPE_BTSearchInfo);
        m_urlMatcher.addURI(AUTHORITY, "Settings", TYPE_Settings);
        m_urlMatcher.addURI(AUTHORITY, "FavoriteWeb", TYPE_Favoriteweb);
        m_urlMatcher.addURI(AUTHORITY, "DSEnvironment", TYPE_DSEnvironment);
        m_urlMatcher.addURI(AUTHORITY, "FirstEnterDs", TYPE_FirstEnterDs);
        m_urlMatcher.addURI(AUTHORITY, "BtDisclaimers", TYPE_BtDisclaimers);
        m_urlMatcher.addURI(AUTHORITY, "NowLoginUser", TYPE_NowLoginUser);
        m_urlMatcher.addURI(AUTHORITY, "BT_FileFolderInfo", TYPE_BtFileFolderInfo);

        // Twin paths are registered as separate literal segments; UriMatcher compares whole
        // segments, so "Member_NoNotify" never matches the "Member" entry and vice versa.
        m_urlMatcher.addURI(AUTHORITY, "PersonalProfile" + NoNotify, TYPE_PersonalProfile_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "Member" + NoNotify, TYPE_Member_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "TaskInfo" + NoNotify, TYPE_TaskInfo_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "HGTaskInfo" + NoNotify, TYPE_HGTaskInfo_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "BTSearchInfo" + NoNotify, TYPE_BTSearchInfo_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "Settings" + NoNotify, TYPE_Settings_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "FavoriteWeb" + NoNotify, TYPE_Favoriteweb_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "DSEnvironment" + NoNotify, TYPE_DSEnvironment_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "FirstEnterDs" + NoNotify, TYPE_FirstEnterDs_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "BtDisclaimers" + NoNotify, TYPE_BtDisclaimers_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "NowLoginUser" + NoNotify, TYPE_NowLoginUser_NoNotify);
        m_urlMatcher.addURI(AUTHORITY, "BT_FileFolderInfo" + NoNotify, TYPE_BtFileFolderInfo_NoNotify);
    }

    /**
     * Shared by all four data methods, each of which calls getWritableDatabase on it per
     * operation; it is null until onCreate runs, so no data method works before then.
     */
    private SQLiteOpenHelper m_OpenHelper;

    @Override
    public boolean onCreate() {
        // Only the helper object is built here; SQLiteOpenHelper opens or creates the database
        // lazily on the first getWritableDatabase call, so onCreate does no disk work and
        // returning true reports a successful load.
        this.m_OpenHelper = new QGDB(getContext());
        return true;
    }

    /**
     * Removes rows matching selection and whereArgs from the table the URI names and returns the
     * number removed. A null selection deletes every row in that table, and the count is how many
     * were there.
     */
    @Override
    public int delete(Uri uri, String selection, String[] whereArgs) {
        int count = 0;
        int type = m_urlMatcher.match(uri);

        switch (type) {
            case TYPE_PersonalProfile:
            case TYPE_PersonalProfile_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("PersonalProfile", selection, whereArgs);
                break;
            case TYPE_Member:
            case TYPE_Member_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("Member", selection, whereArgs);
                break;
            case TYPE_TaskInfo:
            case TYPE_TaskInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("TaskInfo", selection, whereArgs);
                break;
            case TYPE_HGTaskInfo:
            case TYPE_HGTaskInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("HGTaskInfo", selection, whereArgs);
                break;
            case TYPE_BTSearchInfo:
            case TYPE_BTSearchInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("BTSearchInfo", selection, whereArgs);
                break;
            case TYPE_Settings:
            case TYPE_Settings_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("Settings", selection, whereArgs);
                break;
            case TYPE_Favoriteweb:
            case TYPE_Favoriteweb_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("FavoriteWeb", selection, whereArgs);
                break;
            case TYPE_DSEnvironment:
            case TYPE_DSEnvironment_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("DSEnvironment", selection, whereArgs);
                break;
            case TYPE_FirstEnterDs:
            case TYPE_FirstEnterDs_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("FirstEnterDs", selection, whereArgs);
                break;
            case TYPE_BtDisclaimers:
            case TYPE_BtDisclaimers_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("BtDisclaimers", selection, whereArgs);
                break;
            case TYPE_NowLoginUser:
            case TYPE_NowLoginUser_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("NowLoginUser", selection, whereArgs);
                break;
            case TYPE_BtFileFolderInfo:
            case TYPE_BtFileFolderInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().delete("BT_FileFolderInfo", selection, whereArgs);
                break;
            default:
                // Unknown URIs, including NO_MATCH (-1) and the raw SQL path, throw here before
                // the notification check, so the type < 100 test below only ever sees real table
                // codes.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // _NoNotify URIs (codes above 100) skip change notification
        if (type < 100) {
            // Notifies on the request URI itself, so a delete via uriMember reaches cursors
            // registered on uriMember. A null observer means every observer is told, including the
            // caller's own.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Returns null for every URI, so callers asking for a MIME type get none, whatever the path.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts one row into the table named by the URI and returns the URI of the new row.
     * CONFLICT_IGNORE means a row that breaks a unique or primary-key constraint is skipped
     * without an exception, and SQLiteDatabase then returns -1 as the row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;

        int type = m_urlMatcher.match(uri);

        if ((type == TYPE_PersonalProfile) || (type == TYPE_PersonalProfile_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("PersonalProfile", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_Member) || (type == TYPE_Member_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("Member", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_TaskInfo) || (type == TYPE_TaskInfo_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("TaskInfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_HGTaskInfo) || (type == TYPE_HGTaskInfo_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("HGTaskInfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_BTSearchInfo) || (type == TYPE_BTSearchInfo_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("BTSearchInfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_Settings) || (type == TYPE_Settings_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("Settings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_Favoriteweb) || (type == TYPE_Favoriteweb_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("FavoriteWeb", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_DSEnvironment) || (type == TYPE_DSEnvironment_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("DSEnvironment", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_FirstEnterDs) || (type == TYPE_FirstEnterDs_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("FirstEnterDs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_BtDisclaimers) || (type == TYPE_BtDisclaimers_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("BtDisclaimers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_NowLoginUser) || (type == TYPE_NowLoginUser_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("NowLoginUser", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else if ((type == TYPE_BtFileFolderInfo) || (type == TYPE_BtFileFolderInfo_NoNotify)) {
            rowId = this.m_OpenHelper.getWritableDatabase().insertWithOnConflict("BT_FileFolderInfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The id is appended to the caller's URI, twin paths included: a new row 7 via uriMember
        // gives ".../Member/7", via uriMember_NoNotify gives ".../Member_NoNotify/7", and an
        // ignored conflict gives ".../Member/-1".
        Uri returnUri = ContentUris.withAppendedId(uri, rowId);

        // Notification uses the table URI, not returnUri, so observers of the whole table path are
        // told even though the result names a single row.
        if (type < 100) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return returnUri;
    }

    /**
     * Runs a select on the table the URI names, or runs the SQL text carried in a rawQuery URI,
     * and returns the cursor tied to that URI for change notification. _NoNotify codes have no
     * case here, so querying a twin path reaches the default branch and throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        // Built fresh on each call because setTables changes its state; only the table branches
        // use it, and the raw SQL branch ignores it.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int type = m_urlMatcher.match(uri);

        switch (type) {
            case TYPE_rawQuery:
                // the SQL statement is carried as the last path segment
                String query = uri.getLastPathSegment();
                // selectionArgs bind to the "?" placeholders in the statement, and projection,
                // selection and sortOrder are ignored on this path. For example, a statement
                // "SELECT * FROM Member WHERE id = ?" with selectionArgs {"3"} returns the Member
                // rows whose id is 3.
                cursor = this.m_OpenHelper.getWritableDatabase().rawQuery(query, selectionArgs);
                break;
            case TYPE_PersonalProfile:
                qb.setTables("PersonalProfile");
                // groupBy and having are passed as null, so a request can only filter and sort. A
                // null projection returns every column, and a null sortOrder leaves row order to
                // SQLite.
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_Member:
                qb.setTables("Member");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_TaskInfo:
                qb.setTables("TaskInfo");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_HGTaskInfo:
                qb.setTables("HGTaskInfo");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_BTSearchInfo:
                qb.setTables("BTSearchInfo");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_Settings:
                qb.setTables("Settings");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_Favoriteweb:
                qb.setTables("FavoriteWeb");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_DSEnvironment:
                qb.setTables("DSEnvironment");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_FirstEnterDs:
                qb.setTables("FirstEnterDs");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_BtDisclaimers:
                qb.setTables("BtDisclaimers");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_NowLoginUser:
                qb.setTables("NowLoginUser");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TYPE_BtFileFolderInfo:
                qb.setTables("BT_FileFolderInfo");
                cursor = qb.query(this.m_OpenHelper.getWritableDatabase(), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Registers the cursor on the queried URI, so a write made later through that same plain
        // path reloads it. A raw SQL cursor is registered on its own rawQuery URI, and the write
        // methods reject that path, so nothing here ever notifies it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Applies values to rows matching selection and selectionArgs in the table the URI names and
     * returns how many rows changed. A null selection updates every row in the table, and the
     * count is the table's row count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count = 0;

        int type = m_urlMatcher.match(uri);

        switch (type) {
            case TYPE_PersonalProfile:
            case TYPE_PersonalProfile_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("PersonalProfile",
                        values, selection, selectionArgs);
                break;
            case TYPE_Member:
            case TYPE_Member_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("Member",
                        values, selection, selectionArgs);
                break;
            case TYPE_TaskInfo:
            case TYPE_TaskInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("TaskInfo",
                        values, selection, selectionArgs);
                break;
            case TYPE_HGTaskInfo:
            case TYPE_HGTaskInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("HGTaskInfo",
                        values, selection, selectionArgs);
                break;
            case TYPE_BTSearchInfo:
            case TYPE_BTSearchInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("BTSearchInfo",
                        values, selection, selectionArgs);
                break;
            case TYPE_Settings:
            case TYPE_Settings_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("Settings",
                        values, selection, selectionArgs);
                break;
            case TYPE_Favoriteweb:
            case TYPE_Favoriteweb_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("FavoriteWeb",
                        values, selection, selectionArgs);
                break;
            case TYPE_DSEnvironment:
            case TYPE_DSEnvironment_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("DSEnvironment",
                        values, selection, selectionArgs);
                break;
            case TYPE_FirstEnterDs:
            case TYPE_FirstEnterDs_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("FirstEnterDs",
                        values, selection, selectionArgs);
                break;
            case TYPE_BtDisclaimers:
            case TYPE_BtDisclaimers_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("BtDisclaimers",
                        values, selection, selectionArgs);
                break;
            case TYPE_NowLoginUser:
            case TYPE_NowLoginUser_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("NowLoginUser",
                        values, selection, selectionArgs);
                break;
            case TYPE_BtFileFolderInfo:
            case TYPE_BtFileFolderInfo_NoNotify:
                count = this.m_OpenHelper.getWritableDatabase().update("BT_FileFolderInfo",
                        values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Same rule as delete and insert: only codes below 100, the plain paths, notify, and they
        // notify on the request URI, so cursors opened through uriSettings see an update made via
        // uriSettings but not one made via uriSettings_NoNotify.
        if (type < 100) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
}
