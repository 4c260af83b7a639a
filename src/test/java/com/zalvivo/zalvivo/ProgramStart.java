package com.zalvivo.zalvivo;

import com.draletix.AppTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The program's start (README): launches ZalvivoActivity in its host and lets it run for
 * -Dstart.seconds (default 20), then writes target/start/screen.png and the app's log
 * target/start/app.log. Not part of the test run; started by name with -Dtest=ProgramStart.
 */
@RunWith(AppTestRunner.class)
public class ProgramStart {
	@Test
	public void start() throws Exception {
		AppRun app = AppRun.start(new File("target/start/app.log"));
		app.run(1000L * Integer.getInteger("start.seconds", 20));
		app.screenshot(new File("target/start/screen.png"));
		System.out.println("screen: target/start/screen.png, log: target/start/app.log");
	}
}
