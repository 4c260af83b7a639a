package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draletix.AppTestRunner;
import com.draletix.SmartToy;
import com.zalvivo.ui.v4.fragments.V4LanguagesList;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings → language: a confirmed new language restarts the app, which then speaks it. */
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
		app.tap(languages, R.id.frLanguageLayout, 1000);
		app.run(200);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(200);

		assertTrue(app.activity.isFinishing());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.getNextScheduledAlarm());
		// The restarted app reads the choice at its start.
		Robolectric.buildActivity(ZalvivoActivity.class).setup();
		assertEquals("fr", SmartToy.getLanguage());
	}
}
