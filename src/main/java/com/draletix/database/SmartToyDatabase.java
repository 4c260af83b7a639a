/*
 * Keeps one SQLiteOpenHelper per database file name in a static map. On first use it seeds each
 * file by copying a prepared database from a path SmartToyFileManager supplies. Content-pack
 * databases are named from the pack id and version id. The raw-name overloads of getInstance,
 * closeDB and reopenDB copy from the user-defaults path instead. closeDB closes the handle and
 * drops the cached helper, so the next getInstance builds a new one. reopenDB only closes the
 * underlying SQLiteDatabase and keeps the helper cached. onCreate and onUpgrade are empty, so the
 * schema comes from the copied file.
 */
package com.draletix.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.draletix.SmartToyFileManager;

import java.util.HashMap;
import java.util.Map;

@TargetApi(5)
public class SmartToyDatabase extends SQLiteOpenHelper {
    
    public final static int DB_VERSION = 1;
    public android.content.Context _context = null;
    public String _dbName = null;
    
    /**
     * Cache keyed by database file name and shared by both getInstance overloads. It is a plain
     * HashMap with no locking.
     */
    private static HashMap<String, SmartToyDatabase> sInstances = new HashMap<String, SmartToyDatabase>();
    public SmartToyDatabase(Context context, String name) {
        super(context, name, null, DB_VERSION);
        _context = context;
        _dbName = name;
    }

    public void onCreate(SQLiteDatabase db) {

    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
    
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);

    }
    
    /**
     * Turns each entry into expression AS key. For example, {title: notes.name} gives {title:
     * notes.name AS title}, so a projection can rename columns to their map keys.
     */
    public static HashMap<String, String> buildProjectionMap(HashMap<String, String> baseMap) {
        HashMap<String, String> projection = new HashMap<String, String>();
        for (Map.Entry<String, String> e : baseMap.entrySet())
            projection.put(e.getKey(), e.getValue() + " AS " + e.getKey());
        return projection;
    }
    
    public static SmartToyDatabase getInstance(
            Context context,
            String contentPackId,
            String versionId) {
        SmartToyDatabase instance = null;
        // Example: pack p1 with version 3 gives p1_3.db.
        String dbName = getDBName(contentPackId, versionId);
        instance = sInstances.get(dbName);
        if (instance == null) {
            String localPath = context.getDatabasePath(dbName).getAbsolutePath();
            // The prepared file is copied only when no local file exists; an existing local file
            // with this name is opened as it is.
            if (!SmartToyFileManager.fileExist(localPath)) {
                String contentPath = SmartToyFileManager.databasePathForPack(contentPackId);
                //copy file
                if (SmartToyFileManager.copyFile(contentPath, localPath)) {
                    instance = new SmartToyDatabase(context, dbName);
                    sInstances.put(dbName, instance);
                } else {
                    // A failed copy returns null and caches nothing, so the next call tries the
                    // copy again.
                    return null;
                }
            } else {
                instance = new SmartToyDatabase(context, dbName);
                sInstances.put(dbName, instance);
            }
        }
        
        return instance;
    }
    
    public static void setInstance(
            String contentPackId,
            String versionId,
            SmartToyDatabase db) {
        String dbName = getDBName(contentPackId, versionId);
        
        // A null db only removes the cache entry; it does not close the helper that was stored.
        if (db == null)
            sInstances.remove(dbName);
        else
            sInstances.put(dbName, db);
    }
    
    public static SmartToyDatabase getInstance(Context context, String name) {
        SmartToyDatabase instance = sInstances.get(name);
        
        if (instance == null) {
            String localPath = context.getDatabasePath(name).getAbsolutePath();
            if (!SmartToyFileManager.fileExist(localPath)) {
                String contentPath = SmartToyFileManager.databasePathForUserDefaults();
                //copy file
                if (SmartToyFileManager.copyFile(contentPath, localPath)) {
                    instance = new SmartToyDatabase(context, name);
                    sInstances.put(name, instance);
                } else {
                    return null;
                }
            } else {
                instance = new SmartToyDatabase(context, name);
                sInstances.put(name, instance);
            }
        }
        
        return instance;
    }
    
    public static void setInstance(String name, SmartToyDatabase db) {
        if (db == null)
            sInstances.remove(name);
        else
            sInstances.put(name, db);
    }
    
    public static String appendSelection(String selection, String newClause, String newOperator) {
        // Example: appendSelection("a = 1", "b = 2", "AND") gives a = 1 AND (b = 2). With a null
        // or empty selection, the new clause is returned alone and unparenthesised.
        if (!TextUtils.isEmpty(selection))
            selection += " " + newOperator + " (" + newClause + ")";
        else
            selection = newClause;
        return selection;
    }
    
    public static void closeDB(Context context, String name) {
        SmartToyDatabase instance = SmartToyDatabase.getInstance(context, name);
        
        // getWritableDatabase opens the file if needed. Then the handle and the helper are closed
        // and the cache entry is dropped, so a later getInstance creates a fresh helper.
        SQLiteDatabase db = instance.getWritableDatabase();
        db.close();
        instance.close();
        SmartToyDatabase.setInstance(name, null);
    }
    
    public static void reopenDB(Context context, String name) {
        SmartToyDatabase instance = SmartToyDatabase.getInstance(context, name);
        // Closes only the SQLiteDatabase. The helper stays cached, and its next
        // getWritableDatabase call opens the file again.
        SQLiteDatabase db = instance.getWritableDatabase();
        db.close();
    }
    
    public static void closeDB(
    		Context context,
    		String contentPackId,
    		String versionId) {
        SmartToyDatabase instance = SmartToyDatabase
        		.getInstance(context, contentPackId, versionId);
        
        // Same sequence as the raw-name closeDB, keyed by the pack-derived file name.
        SQLiteDatabase db = instance.getWritableDatabase();
        db.close();
        instance.close();
        SmartToyDatabase.setInstance(contentPackId, versionId, null);
    }
    
    public static void reopenDB(
    		Context context,
    		String contentPackId,
    		String versionId) {
    	SmartToyDatabase instance = SmartToyDatabase
        		.getInstance(context, contentPackId, versionId);
        SQLiteDatabase db = instance.getWritableDatabase();
        db.close();
    }
    
    public static String getDBName(String contentPackId, String versionId) {
        // Joins the pack id and version id with an underscore and appends .db; both overload
        // families must agree on this name to share cache entries.
        return contentPackId + "_" + versionId + ".db";
    }
}
