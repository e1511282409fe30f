/*
 * Turns an alarm broadcast into an appointment notification when the stored user information has
 * notifications enabled. The notification opens SplashActivity. When the broadcast carries extras,
 * the title and text come from the notifyTimeStr and notifyShop strings. If a notifyTime in those
 * extras has already passed, the alarm notification is cancelled through GTDUtility instead and
 * nothing is posted.
 */
package com.solbedor.gtdsmaacoandroid.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.SplashActivity;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.util.Calendar;

/**
 * This class is used to raise the alarm when it is time to schedule.
 */
public class OnetimeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent alarmIntent) {
        // Only notify when the user has enabled notifications
        if (GlobalVariables.getUserInformation(context).isNotifyUser()) {
            // The same id serves as both the pending intent's request code and the notification
            // id, so each new alarm replaces the notification posted before it.
            final int EVENT_ID = 1001;
            Intent notifyIntent = new Intent(context, SplashActivity.class);
            // These flags bring an existing SplashActivity to the top and deliver the intent to
            // it, rather than stacking a new copy.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notifyIntent.putExtra("notifyShop", true);
            // FLAG_UPDATE_CURRENT keeps one pending intent for this request code and refreshes its
            // extras each time.
            PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), EVENT_ID, 
            		notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | 2);
            // Create a dynamic notification that will display to the user
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context.getApplicationContext());
            notifyBuilder.setContentIntent(pIntent);
            notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
            notifyBuilder.setSmallIcon(R.drawable.ic_stat_m);

            if (alarmIntent != null && alarmIntent.getExtras() != null) {
                Bundle b = alarmIntent.getExtras();
                Calendar calendar = Calendar.getInstance();
                long currentTimeMillis = calendar.getTimeInMillis();
                // Without a notifyTime the default is the time just read, so the check below is
                // false and the notification is still posted.
                long notifyTimeMillis = b.getLong("notifyTime", currentTimeMillis);
                if (currentTimeMillis > notifyTimeMillis) {
                    GTDUtility.cancelAlarmNotification(context);
                    return;
                }
                notifyBuilder.setContentTitle("Appointment today at " + b.getString("notifyTimeStr"));
                notifyBuilder.setContentText("at " + b.getString("notifyShop") + ". Tap to view more.");
            }
                
            // Get the notification manager from the OS to raise a notification.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyBuilder.setWhen(System.currentTimeMillis()).
            setDefaults(Notification.DEFAULT_ALL);
            // Send the notification to the manager.
            manager.notify(EVENT_ID, notifyBuilder.build());
        }
    }
}
