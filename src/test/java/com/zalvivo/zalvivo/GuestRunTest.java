package com.zalvivo.zalvivo;

import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.zalvivo.layers.Zalvivo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A later run, onboarding done: once the first run's content is in, "play without an account"
 * reaches the main screen and its face.
 */
@RunWith(AppTestRunner.class)
public class GuestRunTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void playWithoutAccountReachesTheFace() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/guest-run/app.log"));
		assertTrue(Zalvivo.isSharedFacePresent());
		app.run(2000);
		app.screenshot(new File("target/guest-run/main.png"));
	}
}
