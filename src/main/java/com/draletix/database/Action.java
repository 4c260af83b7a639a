/*
 * Holds one row of the actions table as a plain value object. The cursor factory reads row id, id,
 * handle, script and tap text by column name using the ActionTable column constants. PROJECTION
 * lists exactly those five columns, so a query built with it yields a cursor this factory can
 * read.
 */
package com.draletix.database;

import android.database.Cursor;

public class Action {
    private long mRowId;
	private long mId;
	private String mHandle;
    private String mScript;
    private String mOnTap;
	
    /**
     * Pass this as the query projection: createFromCursor looks up each of these columns by name,
     * so every column it reads must appear here.
     */
    public final static String[] PROJECTION = new String[] {
    	ActionTable.COL_ROW_ID, ActionTable.COL_ID,
    	ActionTable.COL_HANDLE, ActionTable.COL_SCRIPT, ActionTable.COL_ONTAP
    };
    
    // Walks every row; the last row read is the one returned.
    public static Action createFromCursor(Cursor cursor) {
		// Stays null when the cursor has no rows, because the loop body never runs.
		Action action = null;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			action = new Action();
			action.setRowId(cursor.getLong(cursor.getColumnIndex(ActionTable.COL_ROW_ID)));
			action.setId(cursor.getLong(cursor.getColumnIndex(ActionTable.COL_ID)));
			action.setHandle(cursor.getString(cursor.getColumnIndex(ActionTable.COL_HANDLE)));
			action.setScript(cursor.getString(cursor.getColumnIndex(ActionTable.COL_SCRIPT)));
			action.setOnTap(cursor.getString(cursor.getColumnIndex(ActionTable.COL_ONTAP)));
		}
		
		return action;
	}
    
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		mId = id;
	}
	public String getHandle() {
		return mHandle;
	}
	public void setHandle(String handle) {
		mHandle = handle;
	}
	public String getScript() {
		return mScript;
	}
	public void setScript(String script) {
		mScript = script;
	}
	public String getOnTap() {
		return mOnTap;
	}
	public void setOnTap(String mOnTap) {
		this.mOnTap = mOnTap;
	}
	public long getRowId() {
		return mRowId;
	}
	public void setRowId(long rowId) {
		this.mRowId = rowId;
	}
}
