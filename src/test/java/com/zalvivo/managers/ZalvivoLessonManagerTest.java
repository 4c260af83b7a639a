/*
 * Checks two lesson-manager effects through the values it keeps in user defaults. Advancing lesson
 * 7 while its stored part is 5 must reset its playthrough question index from 3 to 0. Replaying
 * lesson 7 must leave only lesson 8 in the list saved under Lessons_0. Before that replay, child
 * p1 is given lessons 7 and 8 and they are loaded.
 */
package com.zalvivo.managers;

import static org.junit.Assert.assertEquals;

import com.draletix.AppTestRunner;
import com.draletix.Pack;
import com.draletix.Profile;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.TestDelegate;
import com.draletix.database.SmartToyDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(AppTestRunner.class)
public class ZalvivoLessonManagerTest {

	@Before
	public void setUp() {
		TestDelegate.install();
		SmartToyDatabase.setInstance(SmartToyFileManager.USERDEFAULTS_DB_NAME, null);
		SmartToyFileManager.init("test");
	}

	@Test
	public void finishingTheLastPartResetsTheQuestionIndexTheEngineReads() {
		// Values go in as strings; getIntValue reads the index back as a number.
		SmartToyUserDefaults.put("PlaythroughQuestionIndex_ForPack7", "3");
		SmartToyUserDefaults.put("LessonPart_7", "5");
		ZalvivoLessonManager.advanceToNextPartForLesson("7");
		assertEquals(0, SmartToyUserDefaults.getIntValue("PlaythroughQuestionIndex_ForPack7"));
	}

	@Test
	public void replayTakesTheLessonOffTheActiveChildAfterReload() throws Exception {
		Profile child = new Profile("Ann");
		child.setProfileID("p1");
		SmartToyProfiles.setProfiles(new ArrayList<Profile>(Arrays.asList(child)));
		HashMap<String, ArrayList<Pack>> packs = new HashMap<String, ArrayList<Pack>>();
		packs.put("p1", new ArrayList<Pack>(Arrays.asList(lesson("7"), lesson("8"))));
		ZalvivoLessonManager.updateLessonsFromActivatedPacks(packs);
		ZalvivoLessonManager.loadLessons();

		SmartToyUserDefaults.put("LessonPart_7", "5");
		SmartToyUserDefaults.put("ReplayLesson_7", "true");
		ZalvivoLessonManager.replayLesson("7");

		// Lessons are saved as a JSON object keyed by profile id; comparing toString output checks
		// order and content together.
		JSONObject saved = new JSONObject(SmartToyUserDefaults.getStringValue("Lessons_0"));
		assertEquals(new JSONArray("[\"8\"]").toString(), saved.getJSONArray("p1").toString());
	}

	private static Pack lesson(String id) throws Exception {
		return Pack.packFromJSON(new JSONObject().put("id", id).put("tags", "lesson"));
	}
}
