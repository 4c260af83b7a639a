/*
 * Starts the app as a guest, switches notifications on from the grown-ups menu's Settings, then
 * picks the scheduled alarm with the earliest trigger time and sends its PendingIntent directly.
 * After the main looper runs, it reads the notification posted under the reminder's index from the
 * shadow NotificationManager and compares its title and text with the localized strings. It then
 * empties the record of activities already started and sends the notification's content intent, so
 * the one activity it starts can be checked for its class and flags.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draletix.AppTestRunner;
import com.zalvivo.notifications.ZalvivoNotificationManager;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * With notifications on, the five-day play reminder's alarm fires as the system would send it: a
 * notification with the reminder's title and text is posted, and opening it brings up the app's
 * activity on top of its task (SINGLE_TOP|CLEAR_TOP).
 */
@RunWith(AppTestRunner.class)
public class PlayReminderTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void firedReminderPostsNotificationThatOpensTheApp() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/play-reminder/app.log"));
		// Settings is a child of the grown-ups tabs, so it is looked up in their child fragment
		// manager, not the activity's.
		V4Settings settings = app.waitForIn(app.openGrownUpsMenu().getChildFragmentManager(), V4Settings.class, 2000);
		app.tap(settings, R.id.notificationToggleButton, 1000);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		// alarms.get(0) throws if the toggle scheduled nothing; the loop then keeps the lowest
		// trigger, e.g. with triggers of 300 and 100 ms it moves from 300 to 100.
		ShadowAlarmManager.ScheduledAlarm first = alarms.get(0);
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms)
			if (alarm.getTriggerAtMs() < first.getTriggerAtMs())
				first = alarm;
		// Sending the PendingIntent delivers the alarm now instead of at its trigger time.
		first.operation.send();
		app.run(200);

		NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = shadowOf(notifications).getNotification(ZalvivoNotificationManager.kPlay5NotificationIndex);
		assertNotNull("no reminder posted; shown: " + shadowOf(notifications).getAllNotifications(), reminder);
		assertEquals(ZalvivoUtil.getLocalizedString(R.string.play_notification_title), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(ZalvivoUtil.getLocalizedString(R.string.play_notification_msg), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The started activities form a queue that yields null once empty, so draining it here
		// makes the read after the send return only what the notification opens.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // what the app started before
		reminder.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ZalvivoActivity.class.getName(), opened.getComponent().getClassName());
		// Masking keeps just the two flags, so any other flag on the intent does not fail the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
				opened.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
