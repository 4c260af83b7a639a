package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Settings' toggles: the library-music one stores "EnableMusic" (true means the music is off); the
 * notifications one stores "NotificationsOn" and sets or cancels the play reminders in 5 and 10 days.
 * Each label shows the state: blue for on, grey for off.
 */
@RunWith(AppTestRunner.class)
public class SettingsTogglesTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void togglesFlipWhatTheyStore() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/settings-toggles/app.log"));
		V4Tabs tabs = app.openGrownUpsMenu();
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		int on = app.activity.getResources().getColor(R.color.v4_light_blue_3);
		int off = app.activity.getResources().getColor(R.color.v4_gray_1);
		TextView music = (TextView) settings.getView().findViewById(R.id.musicLabel);
		TextView notifications = (TextView) settings.getView().findViewById(R.id.notificationLabel);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));

		// A first run plays music and sends no reminders.
		assertEquals(on, music.getCurrentTextColor());
		assertEquals(off, notifications.getCurrentTextColor());
		app.tap(settings, R.id.musicToggleButton, 1000);
		assertTrue(SmartToyUserDefaults.getBooleanValue("EnableMusic"));
		assertEquals(off, music.getCurrentTextColor());

		long now = System.currentTimeMillis();
		app.tap(settings, R.id.notificationToggleButton, 1000);
		assertTrue(SmartToyUserDefaults.getBooleanValue("NotificationsOn"));
		assertEquals(on, notifications.getCurrentTextColor());
		List<ShadowAlarmManager.ScheduledAlarm> reminders = alarms.getScheduledAlarms();
		assertEquals(2, reminders.size());
		long day = 24L * 3600 * 1000;
		for (ShadowAlarmManager.ScheduledAlarm reminder : reminders) {
			long days = (reminder.getTriggerAtMs() - now) / day; // moved on into nice hours, by less than a day
			assertTrue("a reminder in " + days + " days", days == 5 || days == 10);
		}

		app.tap(settings, R.id.notificationLabel, 1000);
		assertFalse(SmartToyUserDefaults.getBooleanValue("NotificationsOn"));
		assertEquals(off, notifications.getCurrentTextColor());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
