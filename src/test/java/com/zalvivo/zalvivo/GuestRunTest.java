package com.zalvivo.zalvivo;

import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4TutorialPopupFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A later run, onboarding done: "play without an account" reaches the main screen and its face. */
@RunWith(AppTestRunner.class)
public class GuestRunTest {
	@Test
	public void playWithoutAccountReachesTheFace() throws Exception {
		AppRun app = AppRun.start(new File("target/guest-run/app.log"));
		// As an earlier run left it; the splash reads it when its animation ends.
		SmartToyUserDefaults.putInt(V4ZalvivoScreensManger.ONBOARDING_FLOW_SHOWN, 7);
		SmartToyUserDefaults.synchronize();

		V4SignupNewAccount signup = app.waitFor(V4SignupNewAccount.class, 15000);
		// Its first showing explains the screen in a popup, which a tap closes.
		app.tap(app.waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000);
		app.tap(signup, R.id.playWOAccountButton, 1000);
		app.waitFor(ZalvivoMainScreenFragment.class, 10000);
		assertTrue(Zalvivo.isSharedFacePresent());
		app.run(2000);
		app.screenshot(new File("target/guest-run/main.png"));
	}
}
