/*
 * Stores string key/value pairs through the app's content provider rather than a direct database
 * handle. put inserts a row and remove deletes by key. contain and getValue share queryKey, which
 * filters on the table-qualified key column with a bound argument. Reads return an empty string
 * when no single value is found. Every call needs a Context to reach the ContentResolver, and
 * USERDEFAULT_URI decides where the rows go.
 */
package com.draletix.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.draletix.contentprovider.SmartToyContentProvider;

public class MapTable {
    public static final String TABLE_NAME = "map";
    public static final String COL_ROWID = "rowid";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
    
    public static final String Q_COL_ROWID = TABLE_NAME + "." + COL_ROWID;
    public static final String Q_COL_KEY = TABLE_NAME + "." + COL_KEY;
    public static final String Q_COL_VALUE = TABLE_NAME + "." + COL_VALUE;
    
    public static String getCreateSql() {
    	return null;
    }
    
    public static String getDropSql() {
    	return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
    
    public static String getDeleteSql() {
    	return "DELETE FROM " + TABLE_NAME;
    }
    
    private static ContentValues getContentValues(String key, String value) {
        ContentValues values = new ContentValues();
        // A null value is stored as an empty string, so getValue cannot tell a null put from an
        // empty one.
        if (value == null)
            value = "";
        values.put(MapTable.COL_KEY, key);
        values.put(MapTable.COL_VALUE, value);
        return values;
    }
    
    public static void put(Context context, String key, String value) throws Exception {
        ContentValues values = getContentValues(key, value);

        ContentResolver resolver = context.getContentResolver();
        // Each put is a plain insert with no prior delete for this key. If a key ends up with two
        // rows, getValueFromCursor treats it as unreadable and returns an empty string.
        resolver.insert(SmartToyContentProvider.USERDEFAULT_URI, values);
    }

    public static void remove(Context context, String key) throws Exception {

        ContentResolver resolver = context.getContentResolver();
        // The key is passed as a bound argument, not spliced into the clause text.
        String whereC = MapTable.Q_COL_KEY + " = ?";
        String[] whereA = new String[] { key };
        resolver.delete(SmartToyContentProvider.USERDEFAULT_URI, whereC, whereA);
    }
    public static boolean contain(Context context, String key) throws Exception {
        Cursor cursor = queryKey(context, key);
        // A null cursor from the resolver counts as not found.
        if (cursor == null)
            return false;
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }
    
    public static String getValue(Context context, String key) {
        Cursor cursor = queryKey(context, key);
        String value = getValueFromCursor(cursor);
        cursor.close();
        return value;
    }
    
    private static Cursor queryKey(Context context, String key) {
        String selectionClause = MapTable.Q_COL_KEY + " = ?";
        String[] selectionArgs = new String[] { key };

        ContentResolver resolver = context.getContentResolver();
        return resolver.query(SmartToyContentProvider.USERDEFAULT_URI,
                SmartToyContentProvider.USERDEFAULTS_PROJECTION,
                selectionClause,
                selectionArgs,
                null);
    }

    private static String getValueFromCursor(Cursor cursor) {
        String result = "";
        // More than one match is treated like no match: two rows for a key give an empty string
        // rather than either value.
        if (cursor == null || cursor.getCount() > 1)
            return result;

        cursor.moveToFirst();
        // With one row, the loop reads that row's value once. With zero rows, isAfterLast is true
        // at once and the empty default is returned.
        while (!cursor.isAfterLast()) {
            result = cursor.getString(cursor.getColumnIndex(MapTable.COL_VALUE));
            cursor.moveToNext();
        }
        return result;
    }
}
