/*
 * Keeps typed values in one private SharedPreferences file, fetched again from the application
 * context on every call. Getters pass their default through for a missing key; object values go
 * through SmartToyUserDefaults' gson, so NaN floats inside them still save and load.
 */
package com.draletix;

import android.content.Context;
import android.content.SharedPreferences;

import com.draletix.android.SmartToyApplication;

import java.lang.reflect.Type;

/**
 * Typed key/value store on the app's SharedPreferences; objects are kept as gson JSON text.
 * Writes are applied at once (reads see them); synchronize() commits them to disk.
 */
public class SmartToyUserPreferences {

	/**
	 * File name of the preferences; changing it starts from an empty store and leaves old values
	 * unread.
	 */
	private static final String PREFS_NAME = "SmartToyUserPreferences";

	private static SharedPreferences prefs() {
		return SmartToyApplication.getInstance().getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static float getFloat(String key, float defValue) {
		return prefs().getFloat(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	/**
	 * SharedPreferences throws ClassCastException if the key holds a non-string value.
	 */
	public static Object getObjectValueForType(String key, Type type) {
		String json = prefs().getString(key, null);
		// A missing key gives null without parsing; an empty string is handed to gson as it
		// stands.
		return json == null ? null : SmartToyUserDefaults.fromJson(json, type);
	}

	public static void putBoolean(String key, boolean value) {
		// apply updates the in-memory preferences now and writes to disk in the background.
		prefs().edit().putBoolean(key, value).apply();
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static void putFloat(String key, float value) {
		prefs().edit().putFloat(key, value).apply();
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static void setObjectValue(String key, Object value, Type type) {
		putString(key, SmartToyUserDefaults.toJsonString(value, type));
	}

	public static void remove(String key) {
		prefs().edit().remove(key).apply();
	}

	public static void synchronize() {
		// commit writes synchronously and blocks the caller until done.
		prefs().edit().commit();
	}
}
