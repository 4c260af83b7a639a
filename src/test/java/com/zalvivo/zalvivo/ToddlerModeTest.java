package com.zalvivo.zalvivo;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4EditLikes;
import com.zalvivo.ui.v4.fragments.V4SignupStart;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** A child under three gets toddler mode when the grown-up enables it; the woken toy then plays pack.123. */
@RunWith(AppTestRunner.class)
public class ToddlerModeTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void toddlerWakesToPack123() throws Exception {
		File log = new File("target/toddler/app.log");
		AppRun app = AppRun.start(log);
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -1);
		V4EditLikes likes = AppSteps.signUpWithChild(app, "parent@mail.example", "tulip42", "leo", 0, born.get(Calendar.YEAR), born.get(Calendar.MONTH), 1);
		app.run(500);
		// A child under three: the grown-up is asked about toddler mode, and enables it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
		app.tap(likes, R.id.doneEditingButton, 1000);
		app.tap(app.waitFor(V4SignupStart.class, 10000), R.id.startButton, 2000);
		app.waitFor(ZalvivoMainScreenFragment.class, 10000);
		app.run(500);

		AppSteps.tapFace(app, 1);
		AppSteps.runUntilHandle(app, "pack.123", 10000);
		assertTrue(AppSteps.activitiesNotFound(log).isEmpty());
	}
}
