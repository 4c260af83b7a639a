package com.zalvivo.zalvivo;

import com.draletix.AppTestRunner;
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
		app.walkFirstRunToNewAccount();
		app.screenshot(new File("target/first-run/new-account.png"));
	}
}
