/*
 * Names the actions table and its columns, and builds the raw SQL strings used against it: drop,
 * delete-all, a lookup of ids by handle, and a lookup of script and tap text by id. The Q_
 * constants give the table-qualified form of each column name, for example activities.handle.
 */
package com.draletix.database;

public class ActionTable {
	public static final String TABLE_NAME = "activities";
    public static final String COL_ROW_ID = "rowid";
    public static final String COL_ID = "id";
    public static final String COL_HANDLE = "handle";
    public static final String COL_SCRIPT = "script";
    public static final String COL_ONTAP = "onTap";
    public static final String COL_JSON = "json";
    public static final String COL_SKIPACTION = "skipAction";
    
    public static final String Q_COL_ROW_ID = TABLE_NAME + "." + COL_ROW_ID;
    public static final String Q_COL_ID = TABLE_NAME + "." + COL_ID;
    public static final String Q_COL_HANDLE = TABLE_NAME + "." + COL_HANDLE;
    public static final String Q_COL_SCRIPT = TABLE_NAME + "." + COL_SCRIPT;
    public static final String Q_COL_ONTAP = TABLE_NAME + "." + COL_ONTAP;
    
    public static String getCreateSql() {
    	return null;
    }
    
    public static String getDropSql() {
    	return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
    
    public static String getDeleteSql() {
    	return "DELETE FROM " + TABLE_NAME;
    }
    
    public static String getActionIdsWithHandleId(String handle) {
        // escape single quotes so the handle stays inside the SQL string literal
        String escapedHandle = handle == null ? null : handle.replace("'", "''");
        String query = "SELECT " + COL_ID
                + " FROM " + TABLE_NAME
                + " WHERE " + COL_HANDLE + " = '" + escapedHandle + "'"
                ;
        return query;
    }
    
    public static String getScriptWithID(long activityID) {
        // The id is written inside quotes, so id 42 yields SELECT script,onTap FROM activities
        // WHERE id = '42'.
        String query = "SELECT "+ COL_SCRIPT + "," + COL_ONTAP
                + " FROM " + TABLE_NAME
                + " WHERE " + COL_ID + " = '" + activityID + "'"
                ;
        return query;
    }
    
}
