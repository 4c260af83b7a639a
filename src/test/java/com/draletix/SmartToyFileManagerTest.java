/*
 * Tests SmartToyFileManager's saving and reloading of pack metadata per profile, and the zip
 * download URL it builds. Each test installs TestDelegate, sets the user-defaults database
 * instance to null and then calls init with the folder name "test".
 */
package com.draletix;

import static org.junit.Assert.assertEquals;

import com.draletix.database.SmartToyDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class SmartToyFileManagerTest {

	@Before
	public void setUp() {
		TestDelegate.install();
		SmartToyDatabase.setInstance(SmartToyFileManager.USERDEFAULTS_DB_NAME, null);
		SmartToyFileManager.init("test");
	}

	@Test
	public void packListSavedForAChildIsWhatTheNextStartLoads() throws Exception {
		Pack pack = Pack.packFromJSON(new JSONObject("{\"id\":\"42\",\"versionId\":\"3\",\"filesCount\":1}"));
		SmartToyFileManager.updatePacks(new ArrayList<Pack>(Arrays.asList(pack)), "p1");
		// As at the next start: nothing in memory yet.
		Field allPacks = SmartToyFileManager.class.getDeclaredField("_allPacks");
		allPacks.setAccessible(true);
		// Clearing the private static _allPacks by reflection makes
		// loadPacksMetadataForAllProfiles read the saved list rather than the one in memory.
		allPacks.set(null, null);

		SmartToyFileManager.loadPacksMetadataForAllProfiles();

		assertEquals("42", SmartToyFileManager.packsForProfile("p1").get(0).getPackID());
	}

	@Test
	public void fileWithoutLocationIsLeftOutOfTheZipRequest() throws Exception {
		Map<String, String> located = new HashMap<String, String>();
		located.put("location", "packs/1/a.mp3");
		ArrayList<Map<String, String>> files = new ArrayList<Map<String, String>>(
				Arrays.asList(new HashMap<String, String>(), located));
		ArrayList<Map<String, String>> chosen = new ArrayList<Map<String, String>>();

		String url = SmartToyFileManager.queryURLForFilesToDownload(files, false, false, chosen);

		assertEquals("https://www.vendor.example/api/zip?files[]=packs%2F1%2Fa.mp3", url);
		assertEquals(Collections.singletonList(located), chosen);
	}
}
