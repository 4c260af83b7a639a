package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The first run installs the bundled default pack: a guest's tap on the sleeping face runs the
 * first-time intro, then wake and the menu; a double tap during the menu asks whether to skip.
 */
@RunWith(AppTestRunner.class)
public class ToyWakeTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void guestWakesToTheMenuAndADoubleTapAsksToSkip() throws Exception {
		File log = new File("target/toy-wake/app.log");
		AppRun app = AppRun.startAsGuest(log);
		app.run(500);
		AppSteps.tapFace(app, 1);
		assertEquals(Arrays.asList("intro.firsttime", "wake", "menu"), AppSteps.runUntilHandle(app, "menu", 10000));

		AppSteps.tapFace(app, 2);
		AppSteps.runUntilHandle(app, "menu.checkForSkip", 3000);
		assertTrue(AppSteps.activitiesNotFound(log).isEmpty());
		app.screenshot(new File("target/toy-wake/check-for-skip.png"));
	}
}
