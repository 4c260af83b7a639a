/*
 * Serves two content paths through a ContentProvider: activities, read from a per-content-pack
 * SmartToyDatabase, and userdefaults, a key/value table in one fixed database file. configure must
 * run before any request, because it builds the public URIs and default projections and registers
 * both paths on the static matcher. Until then every match fails, so query throws. Each request
 * resolves its database through getDb from the matched path, then query, insert and delete switch
 * on that same match. Activities queries can be narrowed by the handle and activity_id query
 * parameters, which are added to the caller's selection as bound arguments.
 */
package com.draletix.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.draletix.android.SmartToyApplication;
import com.draletix.database.SmartToyDatabase;

import java.util.HashMap;

public class SmartToyContentProvider extends ContentProvider {

    /**
     * Codes returned by sURIMatcher for the two registered paths; any other URI yields
     * UriMatcher.NO_MATCH.
     */
    private static final int ACTIVITIES = 1000;
    private static final int USER_DEFAULTS = 2000;
    private static final String PATH_ACTIVITIES = "activities";
    private static final String PATH_USERDEFAULTS = "userdefaults";

    /**
     * Query parameter names read from request URIs, so callers append them to ACTIVITIES_URI.
     */
    public static final String CONTENT_PACK_ID_PARAM = "content_pack_id";
    public static final String CONTENT_PACK_VERSION_ID_PARAM = "content_pack_version_id";
    public static final String HANDLE_PARAM = "handle";
    public static final String ID_PARAM = "activity_id";


    /**
     * Shared by all instances and filled only by configure; before that it matches nothing.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);




    /**
     * Built in configure by SmartToyDatabase.buildProjectionMap from plain-name to table-qualified
     * column pairs.
     */
    private static HashMap<String, String> sActivitiesProjectionMap;


    private static HashMap<String, String> sUserDefaultsProjectionMap;

    // Expose database content provider strings for content consumers
    public static String AUTHORITY = null;
    public static Uri BASE_CONTENT_URI = null;
    public static Uri ACTIVITIES_URI = null;
    public static Uri USERDEFAULT_URI = null;

    public static String[] ACTIVITY_PROJECTION = null;
    public static String[] USERDEFAULTS_PROJECTION = null;

    /**
     * Makes configure take effect once: later calls return early, so the first authority passed
     * stays in force.
     */
    private static boolean configured = false;


    public static void configure(String authority) {

        if (configured)
            return;
        AUTHORITY = authority;
        BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        ACTIVITIES_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITIES).build();
        USERDEFAULT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERDEFAULTS).build();

        HashMap<String, String> activitiesProjectionMap = new HashMap<String, String>();
        activitiesProjectionMap.put("id", "activities.id");
        activitiesProjectionMap.put("handle", "activities.handle");
        activitiesProjectionMap.put("script", "activities.script");
        activitiesProjectionMap.put("onTap", "activities.onTap");

        sActivitiesProjectionMap = SmartToyDatabase.buildProjectionMap(activitiesProjectionMap);


        HashMap<String, String> userDefaultsProjectionMap = new HashMap<String, String>();
        userDefaultsProjectionMap.put("rowid", "map.rowid"); // rowid is magic column in sqlite.
        userDefaultsProjectionMap.put("key", "map.key");
        userDefaultsProjectionMap.put("value", "map.value");
        sUserDefaultsProjectionMap = SmartToyDatabase.buildProjectionMap(userDefaultsProjectionMap);

        // default projections for activities and UserDefaults
        ACTIVITY_PROJECTION = new String[] {
                "id", "handle",
                "script", "onTap"};
        USERDEFAULTS_PROJECTION = new String[] {
                "rowid",
                "key", "value"
        };
        // Paths are registered without wildcards, so only these exact paths match. Query
        // parameters do not affect matching, because UriMatcher ignores the query part.
        sURIMatcher.addURI(AUTHORITY, PATH_ACTIVITIES, ACTIVITIES);
        sURIMatcher.addURI(AUTHORITY, PATH_USERDEFAULTS, USER_DEFAULTS);
        configured = true;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null for an unmatched URI. Activities databases are picked by the pack id and
     * version query parameters, which are null when absent. Userdefaults always opens the same
     * file.
     */
    private SmartToyDatabase getDb(Uri uri) {

        SmartToyDatabase db = null;
        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case ACTIVITIES:
                // Android UI defined params
                String contentPackId = uri.getQueryParameter(CONTENT_PACK_ID_PARAM);
                String contentPackVersionId = uri.getQueryParameter(CONTENT_PACK_VERSION_ID_PARAM);

                db = SmartToyDatabase.getInstance(getContext(), contentPackId, contentPackVersionId);
                break;
            case USER_DEFAULTS:
                db = SmartToyDatabase.getInstance(getContext(), "userdefaults.sqlite");
                break;
        }

        return db;
    }

    public SQLiteDatabase getWritableDatabase(Uri uri) {

        return getDb(uri).getWritableDatabase();

    }

    /**
     * Null here means the URI matched neither path.
     */
    private SQLiteDatabase getReadableDatabase(Uri uri) {
        SmartToyDatabase db = getDb(uri);
        return db != null ? db.getReadableDatabase() : null;
    }

    /**
     * Only userdefaults deletes rows, from the map table. Every other URI returns -1, though getDb
     * has already looked up its database.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = getReadableDatabase(uri);
        int count;
        switch (getUriMatcher().match(uri)) {
            case USER_DEFAULTS:
                count = db.delete("map", selection, selectionArgs);
                break;
            default:
                count = -1;
        }

        return count;
    }

    /**
     * On userdefaults, replaceOrThrow inserts the row, or replaces the row it conflicts with on a
     * uniqueness constraint; database errors throw rather than return -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = getReadableDatabase(uri);
        Long id;
        switch (getUriMatcher().match(uri)) {
            case USER_DEFAULTS:
                id = db.replaceOrThrow("map", null, values);
                break;
            default:
                id = (long) -1;
        }

        Uri retUri = null;

        // -1 stands for an unsupported path, which yields null. Otherwise a row id such as 7 gives
        // uri/7.
        if (id != -1) {
            retUri = ContentUris.withAppendedId(uri, id);
        }
        return retUri;
    }

    /**
     * Unknown URIs throw here, whereas insert and delete report failure through their return
     * values.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = getReadableDatabase(uri);
        Cursor cursor;
        int uriType = getUriMatcher().match(uri);
        switch (uriType) {
            case ACTIVITIES:
                cursor = getActivities(uri, db, projection, selection, selectionArgs, sortOrder);
                break;

            case USER_DEFAULTS:
                cursor = getValue(uri, db, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (cursor != null) {
            // Both paths register for change notifications on ACTIVITIES_URI, so a notifyChange on
            // that URI refreshes userdefaults cursors as well.
            cursor.setNotificationUri(getContext().getContentResolver(), ACTIVITIES_URI);
        }

        return cursor;
    }

    /**
     * Static, so it uses the application context rather than a provider instance. It runs the SQL
     * unbound against the pack named by the URI's parameters. A missing database, or any
     * exception, which is printed, makes it return null.
     */
    public static Cursor rawQueryForPack(Uri uri, String query) {
        Cursor cursor = null;
        try {
            String contentPackId = uri.getQueryParameter(CONTENT_PACK_ID_PARAM);
            String contentPackVersionId = uri.getQueryParameter(CONTENT_PACK_VERSION_ID_PARAM);
            SmartToyDatabase db = SmartToyDatabase.getInstance(SmartToyApplication.getInstance().getApplicationContext(), contentPackId, contentPackVersionId);
            SQLiteDatabase readableDatabase = null;
            if (db != null) {
                readableDatabase = db.getReadableDatabase();
            }
            if (readableDatabase != null) {
                cursor = readableDatabase.rawQuery(query, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Queries the map table directly with the caller's projection, selection and sort; uri is not
     * read.
     */
    public Cursor getValue(Uri uri, SQLiteDatabase db, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("map");
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * For example, selection "onTap = ?" with args ["x"] and handle=h becomes that selection
     * joined with "activities.handle = ?" by AND, with args ["x","h"].
     */
    public Cursor getActivities(Uri uri, SQLiteDatabase db, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("activities");

        String handle = uri.getQueryParameter(HANDLE_PARAM);
        if (!TextUtils.isEmpty(handle)) {
            String extraSelection = "activities.handle = ?";
            String[] extraSelectionArgs = new String[] {handle};
            selection = SmartToyDatabase.appendSelection(selection, extraSelection, "AND");
            selectionArgs = appendSelectionArgs(selectionArgs, extraSelectionArgs);
        }

        // The id filter is appended after the handle filter, in the same order as its argument, so
        // each placeholder binds to the right value.
        String activity_id = uri.getQueryParameter(ID_PARAM);
        if (!TextUtils.isEmpty(activity_id)) {
            String extraSelection = "activities.id = ?";
            String[] extraSelectionArgs = new String[] {activity_id};
            selection = SmartToyDatabase.appendSelection(selection, extraSelection, "AND");
            selectionArgs = appendSelectionArgs(selectionArgs, extraSelectionArgs);
        }

        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }


    /**
     * Updates are refused for every URI, including the two registered paths.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    public UriMatcher getUriMatcher() {
        return sURIMatcher;
    }

    /**
     * Returns the authority this provider was configured with.
     * @return the authority
     */
    public String getAuthority() {
        return AUTHORITY;
    }

    /**
     * Helper method for appending two arrays together
     *
     * @param originalValues the existing selection arguments, may be null or empty
     * @param newValues the selection arguments to append
     * @return the combined arguments
     */
    public static String[] appendSelectionArgs(String[] originalValues,
                                               String[] newValues) {
        // Wasn't an array passed in somehow?
        if (originalValues == null || originalValues.length == 0) {
            // The caller's array is returned itself, not copied, when there are no original
            // values.
            return newValues;
        }

        // Make a new array large enough the both
        String[] combined = new String[originalValues.length + newValues.length];

        // Create a temp index var
        int index = 0;

        // Add all the original values
        for (String str : originalValues) {
            combined[index++] = str;
        }

        // Add all of the new values
        for (String str : newValues) {
            combined[index++] = str;
        }

        // For example, ["a"] and ["b","c"] give ["a","b","c"]: originals first, keeping each
        // placeholder aligned with its value.
        return combined;
    }
}
