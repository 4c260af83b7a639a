package com.zalvivo.zalvivo;

import android.content.Context;
import android.media.AudioManager;

import com.draletix.AppTestRunner;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFive;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFour;
import com.zalvivo.ui.v4.fragments.V4OnBoardingOne;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSeven;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSix;
import com.zalvivo.ui.v4.fragments.V4OnBoardingThree;
import com.zalvivo.ui.v4.fragments.V4OnBoardingTwo;
import com.zalvivo.ui.v4.fragments.V4SignupBirthDate;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4TutorialPopupFragment;

import java.io.File;
import java.util.Arrays;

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
			app.waitFor(V4OnBoardingOne.class, 15000);
			AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			for (Class<? extends android.support.v4.app.Fragment> slide : Arrays.asList(V4OnBoardingTwo.class, V4OnBoardingThree.class,
					V4OnBoardingFour.class, V4OnBoardingFive.class, V4OnBoardingSix.class, V4OnBoardingSeven.class))
				app.tap(app.waitFor(slide, 5000), R.id.continueButton, 5000);
			V4SignupBirthDate birthDate = app.waitFor(V4SignupBirthDate.class, 5000);
			birthDate.onDateSet(null, 1980, 0, 1); // what the date picker hands back
			app.tap(birthDate, R.id.continueButton, 1000);
			app.waitFor(V4SignupNewAccount.class, 5000);
			app.tap(app.waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000);
			app.run(1000L * Integer.getInteger("start.seconds", 20));
			app.screenshot(new File("target/start/screen.png"));
			System.out.println("screen: target/start/screen.png, log: target/start/app.log");
		} finally {
			server.stop();
		}
	}
}
