/*
 * Drives one ZalvivoController through a lesson launch, a progress report, a sleep and a helper
 * launch, then checks the lesson handle kept for the active profile. setUp repeats
 * JavaScriptControllerTest's fixture and provider, and the test uses that class's proxy view.
 */
package com.zalvivo.SmartToyControllers;

import static org.junit.Assert.assertEquals;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyUserPreferences;
import com.draletix.TestDelegate;
import com.draletix.database.SmartToyDatabase;
import com.draletix.jsactivities.JavaScriptControllerTest;
import com.zalvivo.managers.ZalvivoHelperManager;
import com.zalvivo.managers.ZalvivoLessonManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class ZalvivoControllerTest {

	@Before
	public void setUp() {
		TestDelegate.install();
		SmartToyDatabase.setInstance(SmartToyFileManager.USERDEFAULTS_DB_NAME, null);
		SmartToyFileManager.init("test");
		Robolectric.setupContentProvider(JavaScriptControllerTest.Activities.class, TestDelegate.AUTHORITY);
		SmartToyUserPreferences.putString("ContentPacks", "{\"p1\":\"3\"}");
		// The host's part: the sleep sound has a length.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A lesson that reported progress, then slept: a helper launched next leaves the lesson's handle. */
	@Test
	public void helperAfterASleptLessonKeepsTheLessonsHandle() {
		ZalvivoController controller = new ZalvivoController();
		controller.setDelegate(JavaScriptControllerTest.view());
		controller.setRunning(true);
		ZalvivoLessonManager.launchLessonOnWake("p1");
		controller.loadActivityOnStart();
		// The 7 here is the value the final assertion expects under the lesson's key.
		controller.notifyApp("UpdateLesson:7");
		controller.programRequestedSleep();

		controller.setRunning(true);
		ZalvivoHelperManager.launchHelperOnWake("story");
		controller.loadActivityOnStart();

		// The key joins the active profile id and pack p1, e.g. LessonHandle_<id>_p1; the later
		// helper launch must leave it at "7".
		assertEquals("7", SmartToyUserDefaults.getStringValue(String.format("LessonHandle_%s_p1", SmartToyProfiles.activeProfileID())));
	}
}
