/*
 * Turns an alarm broadcast into a posted notification. It reads the title, message, target
 * activity class name and notification ID from the intent extras, then builds a notification with
 * vibration and a sound from the internal audio media store. It attaches a pending intent that
 * reopens the named activity. Any exception, such as null extras or an unknown class name, is
 * caught and printed, and then nothing is posted.
 */
package com.zalvivo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalvivo.zalvivo.R;

/**
 * Builds and posts a notification from the extras set by
 * ZalvivoNotificationManager.startNotification when the alarm fires.
 */
public class ZalvivoNotificationAlramReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            Bundle extras = intent.getExtras();

            String title = extras.getString("title");
            String message = extras.getString("message");
            String className = extras.getString("class");
            // getInt gives 0 when the key is absent, which happens when startNotification got
            // kNONotificationIndex, so all such notifications share ID 0 and replace each other.
            int notificationIndex = extras.getInt("notificationID");
            
            NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
    		Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
    		notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.sound = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6");
            
            Class<?> cls = Class.forName(className);
            Intent aIntent = new Intent(context,cls);
            // If the activity is already in the task, it is brought forward and the activities
            // above it are finished instead of a second instance starting.
            aIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, aIntent, 0);
            notification.setLatestEventInfo(context, title, message, pIntent);
            // Posting with an ID already shown replaces that notification rather than adding
            // another.
            mgr.notify(notificationIndex, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
