package com.draletix;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draletix.android.SmartToyApplication;
import com.draletix.database.MapTable;
import com.draletix.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * String key/value store kept in the "map" table of userdefaults.sqlite, reached through MapTable
 * and the content provider. Values are read into memory per key on first use; writes change the
 * memory view at once and reach the table on synchronize(). A missing key reads as "", false, 0 or
 * null, like an empty stored value (MapTable stores null as "" and reads a missing key as "").
 */
public class SmartToyUserDefaults {

	/** Packs parsed without a files count hold NaN, which must still save. */
	private static final Gson _gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
	/** Known values; null marks a removed key. */
	private static final HashMap<String, String> _values = new HashMap<String, String>();
	/** Keys changed since the last synchronize. */
	private static final LinkedHashSet<String> _dirty = new LinkedHashSet<String>();

	private static Context context() {
		return SmartToyApplication.getInstance().getApplicationContext();
	}

	private static synchronized String value(String key) {
		if (!_values.containsKey(key)) {
			try {
				_values.put(key, MapTable.getValue(context(), key));
			} catch (Exception e) {
				// Store not reachable yet (database not installed): read as missing, retry later.
				Log.e(e);
				return "";
			}
		}
		String value = _values.get(key);
		return value == null ? "" : value;
	}

	private static synchronized void store(String key, String value) {
		_values.put(key, value);
		_dirty.add(key);
	}

	public static String getStringValue(String key) {
		return value(key);
	}

	public static boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(value(key).trim());
	}

	public static int getIntValue(String key) {
		try {
			return Integer.parseInt(value(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float getFloatValue(String key) {
		try {
			return Float.parseFloat(value(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Object getObjectValueForType(String key, Type type) {
		String value = value(key);
		return value.isEmpty() ? null : _gson.fromJson(value, type);
	}

	public static void setObjectValue(String key, Object value, Type type) {
		store(key, toJsonString(value, type));
	}

	public static void setObjectValue(String key, Object value) {
		store(key, value == null ? "" : String.valueOf(value));
	}

	public static void put(String key, String value) {
		store(key, value == null ? "" : value);
	}

	public static void putString(String key, String value) {
		put(key, value);
	}

	public static void putBoolean(String key, boolean value) {
		store(key, Boolean.toString(value));
	}

	public static void putInt(String key, int value) {
		store(key, Integer.toString(value));
	}

	public static void putFloat(String key, float value) {
		store(key, Float.toString(value));
	}

	public static void remove(String key) {
		store(key, null);
	}

	/**
	 * Writes the changed keys to the table. A key that fails stays pending for the next call.
	 */
	public static synchronized void synchronize() {
		for (String key : new ArrayList<String>(_dirty)) {
			String value = _values.get(key);
			try {
				if (value == null)
					MapTable.remove(context(), key);
				else
					MapTable.put(context(), key, value);
				_dirty.remove(key);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	public static String toJsonString(Object value, Type type) {
		return _gson.toJson(value, type);
	}

	public static Object fromJson(String json, Type type) {
		return _gson.fromJson(json, type);
	}
}
