/*
 * Round-trips an int, a string and a Gson-typed list through SmartToyUserPreferences after
 * synchronize. It then checks that remove drops a key and that missing keys give the caller's
 * default or null.
 */
package com.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class SmartToyUserPreferencesTest {

	@Before
	public void setUp() {
		TestDelegate.install();
	}

	@Test
	public void valuesRoundTripAndMissingKeysGiveTheDefault() {
		Type listType = new TypeToken<ArrayList<String>>() {}.getType();
		SmartToyUserPreferences.putInt("UsedCredits-1", 3);
		SmartToyUserPreferences.putString("ApiToken", "t0k");
		SmartToyUserPreferences.setObjectValue("kUnlockItemsListKey_1", new ArrayList<String>(Arrays.asList("hat")), listType);
		SmartToyUserPreferences.synchronize();

		assertEquals(3, SmartToyUserPreferences.getInt("UsedCredits-1", 0));
		assertEquals("t0k", SmartToyUserPreferences.getString("ApiToken", null));
		assertEquals(Arrays.asList("hat"), SmartToyUserPreferences.getObjectValueForType("kUnlockItemsListKey_1", listType));

		SmartToyUserPreferences.remove("ApiToken");
		// The removal shows at once, without another call to synchronize.
		assertNull(SmartToyUserPreferences.getString("ApiToken", null));
		// A missing key returns the default the caller passes, here 5.
		assertEquals(5, SmartToyUserPreferences.getInt("missing", 5));
		assertNull(SmartToyUserPreferences.getObjectValueForType("missing", listType));
	}
}
