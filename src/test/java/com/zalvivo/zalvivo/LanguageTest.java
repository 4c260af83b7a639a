/*
 * Picks German in the grown-ups Settings, confirms, and checks that the activity finishes with an
 * alarm scheduled. A second AppRun then plays the app after the restart: SmartToy.getLanguage must
 * be "de", the sign-up and settings labels must be German, and the face's first wake must play
 * from the content installed for German. The two AppRun objects stand for the runs before and
 * after the restart.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToy;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4LanguagesList;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings → language: a confirmed new language restarts the app, which then speaks it: German
 * labels on the settings and sign-up screens, from the app's own translations, and the face wakes
 * from the bundled content installed for it.
 */
@RunWith(AppTestRunner.class)
public class LanguageTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void chosenLanguageHoldsAfterTheRestart() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/language/app.log"));
		V4Tabs tabs = app.openGrownUpsMenu();
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		app.tap(settings, R.id.languageLayout, 1000);
		V4LanguagesList languages = app.waitForIn(tabs.getChildFragmentManager(), V4LanguagesList.class, 2000);
		app.tap(languages, R.id.deLanguageLayout, 1000);
		app.run(200);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// Here BUTTON_POSITIVE confirms, unlike the forgot-password dialog, where the OK sits on
		// the negative button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(200);

		// The finishing activity and the pending alarm are what the restart leaves behind.
		// Robolectric does not fire the alarm by itself, so the test starts the next run with
		// AppRun.start.
		assertTrue(app.activity.isFinishing());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.getNextScheduledAlarm());
		// The restarted app reads the choice at its start.
		File log = new File("target/language/restarted.log");
		AppRun restarted = AppRun.start(log);
		assertEquals("de", SmartToy.getLanguage());
		// The restarted start-up gets 15000 ms to reach the new-account screen.
		V4SignupNewAccount signUp = restarted.waitFor(V4SignupNewAccount.class, 15000);
		assertEquals("Neues Konto", text(signUp, R.id.newAccountLabel));
		assertEquals("Konto erstellen", text(signUp, R.id.createAccountButton));
		assertEquals("Passwort bestätigen", ((TextView) signUp.getView().findViewById(R.id.confirmPasswordField)).getHint().toString());
		restarted.screenshot(new File("target/language/sign-up-de.png"));
		// The play-without-account button is only tapped once it is shown, with up to 20 s
		// allowed.
		AppSteps.waitUntilShown(restarted, signUp, R.id.playWOAccountButton, 20000);
		restarted.tap(signUp, R.id.playWOAccountButton, 1000);
		restarted.waitFor(ZalvivoMainScreenFragment.class, 10000);
		// The face, never woken before the switch, wakes from the bundled content in the new language's folder.
		AppSteps.tapFace(restarted, 1);
		// runUntilHandle returns the handles played, in order, up to "menu"; "intro.firsttime"
		// coming first shows this is the face's first wake.
		assertEquals(Arrays.asList("intro.firsttime", "wake", "menu"), AppSteps.runUntilHandle(restarted, "menu", 10000));
		// An empty result means the restarted run's log names no activity that was not found.
		assertTrue(AppSteps.activitiesNotFound(log).isEmpty());
		tabs = restarted.openGrownUpsMenu();
		settings = restarted.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		assertEquals("Sprache", text(settings, R.id.languageLabel));
		assertEquals("Konto", text(settings, R.id.editAccountLabel));
		restarted.screenshot(new File("target/language/settings-de.png"));
	}

	private static String text(Fragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}
}
