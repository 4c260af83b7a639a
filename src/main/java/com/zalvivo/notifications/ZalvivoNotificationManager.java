/*
 * Schedules, cancels and clears the app's reminder notifications through AlarmManager; each alarm
 * sends a broadcast to ZalvivoNotificationAlramReceiver, which posts the notification. Every
 * method takes its context from ZalvivoActivity.getInstance(), so that activity must exist first.
 * An alarm is told apart by the request code of its broadcast PendingIntent, which equals the
 * notification index, so scheduling an index again replaces its earlier alarm and
 * cancelNotification with that index removes it. updatePlayReminders cancels both play reminders
 * and, when notifications are on, sets them again five and ten days ahead.
 */
package com.zalvivo.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.draletix.SmartToy;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.Calendar;
import java.util.Date;

public class ZalvivoNotificationManager {

	/**
	 * Means no fixed ID: the alarm uses request code 0 and the receiver falls back to notification
	 * ID 0.
	 */
	public static final int kNONotificationIndex = -1;
	/**
	 * This and the next value serve both as alarm request codes and as notification IDs.
	 */
	public static final int kPlay5NotificationIndex = 100;
	public static final int kPlay10NotificationIndex = 101;
	
	private ZalvivoNotificationManager() {}
	
	public static void startNotification(String title, String message, int notificationIndex, Date whenToFire) {
		try{
			Calendar cal = Calendar.getInstance();
			cal.setTime(whenToFire);
			Intent intent = new Intent(ZalvivoActivity.getInstance(), ZalvivoNotificationAlramReceiver.class);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			intent.putExtra("class", "com.zalvivo.zalvivo.ZalvivoActivity");
			// Leaving the extra out makes the receiver read 0 as the ID.
			if (notificationIndex != ZalvivoNotificationManager.kNONotificationIndex){
				intent.putExtra("notificationID", notificationIndex);
			}

			
			// Request code is the index, or 0 for kNONotificationIndex; e.g. 100 gives 100 and -1
			// gives 0. FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
			PendingIntent sender = PendingIntent.getBroadcast(ZalvivoActivity.getInstance(), 
		    		(notificationIndex == ZalvivoNotificationManager.kNONotificationIndex)?0:notificationIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager)ZalvivoActivity.getInstance().getSystemService(Activity.ALARM_SERVICE);
			// Schedule the alarm!
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		} catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public static void cancelNotification(int notificationIndex) {
		
		// Intent matching ignores extras, so this bare intent with the same target and request
		// code finds the scheduled alarm.
		Intent intent = new Intent(ZalvivoActivity.getInstance(), ZalvivoNotificationAlramReceiver.class);
		
		PendingIntent sender = PendingIntent.getBroadcast(ZalvivoActivity.getInstance(), 
	    		notificationIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)ZalvivoActivity.getInstance().getSystemService(Activity.ALARM_SERVICE);
		// Only stops a pending alarm; a notification already shown stays until clearNotification.
		am.cancel(sender);
	}
	
	public static void clearNotification(int notificationIndex) {
		NotificationManager nm = (NotificationManager)ZalvivoActivity.getInstance().getSystemService(Activity.NOTIFICATION_SERVICE);
		nm.cancel(notificationIndex);
	}
	
	public static void updatePlayReminders() {
		cancelPreviousPlayReminder();
		
		if (SmartToyUserDefaults.getBooleanValue("NotificationsOn") == true) {
			//Fire after 5 days
			Calendar fireDateCal = Calendar.getInstance();
			// 5 × 86400 = 432000 seconds from now, then passed through
			// placeWithinNiceHoursForNotifications before scheduling.
			fireDateCal.add(Calendar.SECOND, 5 * 86400);
			Date fireDate = new Date(fireDateCal.getTimeInMillis());		
			Date adjustedFireDate = SmartToy.placeWithinNiceHoursForNotifications(fireDate);
			
			ZalvivoNotificationManager.startNotification(ZalvivoUtil.getLocalizedString(R.string.play_notification_title), 
					ZalvivoUtil.getLocalizedString(R.string.play_notification_msg), ZalvivoNotificationManager.kPlay5NotificationIndex, adjustedFireDate);
			
			//Fire after 10 days
			fireDateCal = Calendar.getInstance();
			fireDateCal.add(Calendar.SECOND, 10 * 86400);
			fireDate = new Date(fireDateCal.getTimeInMillis());		
			adjustedFireDate = SmartToy.placeWithinNiceHoursForNotifications(fireDate);
			
			// Uses the hungry strings under the ten-day index, so the second reminder has
			// different text from the first.
			ZalvivoNotificationManager.startNotification(ZalvivoUtil.getLocalizedString(R.string.hungry_notification_title), 
					ZalvivoUtil.getLocalizedString(R.string.hungry_notification_msg), ZalvivoNotificationManager.kPlay10NotificationIndex, adjustedFireDate);
			
		}
		
	}
	
	/**
	 * Must run before rescheduling so turning notifications off leaves no stale reminders.
	 */
	public static void cancelPreviousPlayReminder() {
		ZalvivoNotificationManager.cancelNotification(ZalvivoNotificationManager.kPlay5NotificationIndex);
		ZalvivoNotificationManager.cancelNotification(ZalvivoNotificationManager.kPlay10NotificationIndex);
	}
	
	/**
	 * All calls share kNONotificationIndex, hence request code 0, so a new call replaces any
	 * earlier one still pending; e.g. afterSeconds 3600 aims one hour ahead before adjustment.
	 */
	public static void scheduleNotificationAfterTime(String message, int afterSeconds) {
		//Fire after given seconds from now to nice hours
		Calendar fireDateCal = Calendar.getInstance();
		fireDateCal.add(Calendar.SECOND, afterSeconds);
		
		Date fireDate = new Date (fireDateCal.getTimeInMillis());
		fireDate = SmartToy.placeWithinNiceHoursForNotifications(fireDate);
		ZalvivoNotificationManager.startNotification(ZalvivoUtil.getLocalizedString(R.string.ZALVIVO),
				message, ZalvivoNotificationManager.kNONotificationIndex, fireDate);
	}
}
