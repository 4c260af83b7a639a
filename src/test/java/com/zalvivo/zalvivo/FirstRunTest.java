package com.zalvivo.zalvivo;

import android.content.Context;
import android.media.AudioManager;

import com.draletix.AppTestRunner;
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
import com.zalvivo.ui.v4.fragments.V4Splash;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A first run: splash, the onboarding slides, the grown-ups' birth date, then a new account. */
@RunWith(AppTestRunner.class)
public class FirstRunTest {
	@Test
	public void splashOnboardingBirthDateThenNewAccount() throws Exception {
		AppRun app = AppRun.start(new File("target/first-run/app.log"));
		app.waitFor(V4Splash.class, 2000);
		// The device starts muted: slide one asks for the volume and moves on once it is up.
		app.waitFor(V4OnBoardingOne.class, 15000);
		AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		for (Class<? extends android.support.v4.app.Fragment> slide : java.util.Arrays.asList(V4OnBoardingTwo.class,
				V4OnBoardingThree.class, V4OnBoardingFour.class, V4OnBoardingFive.class, V4OnBoardingSix.class, V4OnBoardingSeven.class))
			app.tap(app.waitFor(slide, 5000), R.id.continueButton, 5000);

		V4SignupBirthDate birthDate = app.waitFor(V4SignupBirthDate.class, 5000);
		birthDate.onDateSet(null, 1980, 0, 1); // what the date picker hands back
		app.tap(birthDate, R.id.continueButton, 1000);
		app.waitFor(V4SignupNewAccount.class, 5000);
		// Its first showing explains the screen in a popup, which a tap closes.
		app.tap(app.waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000);
		app.screenshot(new File("target/first-run/new-account.png"));
	}
}
