package com.zalvivo.zalvivo;

import com.draletix.AppTestRunner;
import com.zalvivo.server.LocalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The program's start (README): starts the app's servers' stand-in (LocalServer, on this
 * machine), then ZalvivoActivity in its host; takes a new user's part of the first run up to the
 * new-account screen (the volume up, the onboarding slides, a grown-up's birth date, the screen's
 * tutorial closed), lets the app run for -Dstart.seconds (default 20), then writes
 * target/start/screen.png and the app's log target/start/app.log, and stops the stand-in. Not
 * part of the test run; started by name with -Dtest=ProgramStart.
 */
@RunWith(AppTestRunner.class)
public class ProgramStart {
	@Test
	public void start() throws Exception {
		LocalServer server = LocalServer.start();
		try {
			AppRun app = AppRun.start(new File("target/start/app.log"));
			app.walkFirstRunToNewAccount();
			app.run(1000L * Integer.getInteger("start.seconds", 20));
			app.screenshot(new File("target/start/screen.png"));
			System.out.println("screen: target/start/screen.png, log: target/start/app.log");
		} finally {
			server.stop();
		}
	}
}
