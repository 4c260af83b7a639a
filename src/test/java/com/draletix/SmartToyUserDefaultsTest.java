/*
 * Checks that SmartToyUserDefaults keeps writes in memory until synchronize stores them in the map
 * table, and that typed values, including Gson-typed lists, read back correctly. It also checks
 * that a row written straight to the table is loaded and that a missing key reads as empty, false,
 * zero or null. setUp drops any cached user-defaults database helper and initialises the file
 * manager again, so the writes land in this test's files.
 */
package com.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draletix.database.MapTable;
import com.draletix.database.SmartToyDatabase;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class SmartToyUserDefaultsTest {

	private Context context;

	@Before
	public void setUp() {
		TestDelegate.install();
		// A helper cached by an earlier test points at that test's files; this test installs its own.
		SmartToyDatabase.setInstance(SmartToyFileManager.USERDEFAULTS_DB_NAME, null);
		SmartToyFileManager.init("test");
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void valuesAreReadBeforeSynchronizeAndReachTheTableAfterIt() throws Exception {
		// The TypeToken subclass keeps the ArrayList<String> type so Gson can rebuild the generic
		// list.
		Type listType = new TypeToken<ArrayList<String>>() {}.getType();
		SmartToyUserDefaults.putString("rt-string", "abc");
		SmartToyUserDefaults.putBoolean("rt-bool", true);
		SmartToyUserDefaults.putInt("rt-int", 7);
		SmartToyUserDefaults.putFloat("rt-float", 0.25f);
		SmartToyUserDefaults.setObjectValue("rt-list", new ArrayList<String>(Arrays.asList("a", "b")), listType);
		SmartToyUserDefaults.setObjectValue("rt-hash", "h1");

		// The table row is still empty because the writes sit in memory until synchronize; a
		// missing row reads as "".
		assertEquals("", MapTable.getValue(context, "rt-string"));
		assertEquals("abc", SmartToyUserDefaults.getStringValue("rt-string"));
		assertTrue(SmartToyUserDefaults.getBooleanValue("rt-bool"));
		assertEquals(7, SmartToyUserDefaults.getIntValue("rt-int"));
		// The int also reads back as the string "7", so typed values can be read as text.
		assertEquals("7", SmartToyUserDefaults.getStringValue("rt-int"));
		assertEquals(0.25f, SmartToyUserDefaults.getFloatValue("rt-float"), 0f);
		assertEquals(Arrays.asList("a", "b"), SmartToyUserDefaults.getObjectValueForType("rt-list", listType));
		assertEquals("h1", SmartToyUserDefaults.getStringValue("rt-hash"));

		SmartToyUserDefaults.synchronize();
		assertEquals("abc", MapTable.getValue(context, "rt-string"));
		// After synchronize the boolean is stored in the table as the text "true".
		assertEquals("true", MapTable.getValue(context, "rt-bool"));

		// A second write replaces the row (one row per key), and remove deletes it.
		SmartToyUserDefaults.put("rt-string", "xyz");
		SmartToyUserDefaults.remove("rt-bool");
		SmartToyUserDefaults.synchronize();
		assertEquals("xyz", MapTable.getValue(context, "rt-string"));
		assertFalse(SmartToyUserDefaults.getBooleanValue("rt-bool"));
		// After the second synchronize the removed key has no row, so it reads "" from the table
		// and false from the defaults.
		assertEquals("", MapTable.getValue(context, "rt-bool"));
	}

	@Test
	public void storedRowIsLoadedAndMissingKeyReadsEmpty() throws Exception {
		// The stored text has unquoted items, yet it is read back as the two strings "12" and
		// "com.x.y".
		MapTable.put(context, "ld-stored", "[12, com.x.y]");
		Type listType = new TypeToken<ArrayList<String>>() {}.getType();
		assertEquals(Arrays.asList("12", "com.x.y"), SmartToyUserDefaults.getObjectValueForType("ld-stored", listType));

		assertEquals("", SmartToyUserDefaults.getStringValue("ld-missing"));
		assertFalse(SmartToyUserDefaults.getBooleanValue("ld-missing"));
		assertEquals(0, SmartToyUserDefaults.getIntValue("ld-missing"));
		assertEquals(0f, SmartToyUserDefaults.getFloatValue("ld-missing"), 0f);
		// A missing key gives null for a typed object, while the scalar getters above give their
		// empty or zero values.
		assertNull(SmartToyUserDefaults.getObjectValueForType("ld-missing", listType));
	}
}
