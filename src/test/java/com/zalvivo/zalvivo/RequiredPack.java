package com.zalvivo.zalvivo;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content a first run must download: pack 7, version 3, tagged status:required (and shown as
 * an "animals" like), whose activities.sqlite holds its pack.7 activity and the one after it, with
 * a sound in a sub-folder (SOUND) and a thumbnail. Activity 1's script, run by the app's
 * JavaScript engine, stores PLAYED under the child's key PLAYED_KEY, logs the milestone answer
 * MILESTONE, says nothing, names activity 2 as what comes next and ends; activity 2 names "menu".
 */
final class RequiredPack {
	static final String ID = "7";
	static final String VERSION = "3";
	static final String PLAYED_KEY = "pack7Played";
	static final String PLAYED = "yes";
	static final String MILESTONE = "2";
	static final String SOUND = "audio/welcome.mp3";
	private static final String SCRIPT = "cStoreString(\"" + PLAYED_KEY + "\", \"" + PLAYED + "\"); cLogMilestone(\"" + MILESTONE
			+ "\"); cNext(\"pack." + ID + ".next\"); cEnd();";

	private static byte[] database() throws Exception {
		File file = File.createTempFile("activities", ".sqlite");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY, handle TEXT, script TEXT, onTap TEXT, skipAction TEXT, json TEXT)");
		db.execSQL("INSERT INTO activities (id, handle, script, onTap, skipAction, json) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { 1, "pack." + ID, SCRIPT, "", "", "{}" });
		db.execSQL("INSERT INTO activities (id, handle, script, onTap, skipAction, json) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { 2, "pack." + ID + ".next", "cNext(\"menu\"); cEnd();", "", "", "{}" });
		db.close();
		FileInputStream in = new FileInputStream(file);
		try {
			return LocalServer.readAll(in);
		} finally {
			in.close();
			file.delete();
		}
	}

	/** Offers the pack on the server; returns the activities.sqlite it serves. */
	static byte[] addTo(LocalServer server) throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		byte[] database = database();
		files.put("activities.sqlite", database);
		files.put(SOUND, SOUND.getBytes("UTF-8")); // its bytes stand for a clip
		Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.addPack(ID, VERSION, "status:required,status:visible,category:games,like,filter:animals", files, png.toByteArray());
		return database;
	}
}
