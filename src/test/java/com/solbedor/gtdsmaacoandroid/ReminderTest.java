/*
 * Checks the appointment reminder from scheduling to posting.
 * GTDUtility.setAppointmentNotification sets an alarm two hours before the appointment, and the
 * test pulls the broadcast from that alarm and delivers it by hand to OnetimeAlarmReceiver. The
 * receiver posts a notification only when the appointment is still ahead and the stored user
 * information asks for reminders, a flag set through GlobalVariables before each delivery.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solbedor.gtdsmaacoandroid.activities.startupactivities.SplashActivity;
import com.solbedor.gtdsmaacoandroid.component.OnetimeAlarmReceiver;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J15: the appointment reminder. */
public class ReminderTest extends AppTest {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600 * 1000;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Schedules the reminder as the app does, and hands back the broadcast its alarm will send. */
    private static Intent scheduledReminder(long appointmentTime) {
        GTDUtility.setAppointmentNotification(app(), "Downtown Wichita Collision", "10:00 AM", appointmentTime);
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // An appointment at time T gives a trigger at T minus 7,200,000 ms; the saved intent is
        // then taken from the alarm's PendingIntent so the test can deliver it without waiting.
        assertEquals(appointmentTime - 2 * HOUR, alarm.getTriggerAtMs());
        return Shadows.shadowOf(alarm.operation).getSavedIntent();
    }

    private static void wantsReminder(boolean notify) {
        // Writes the user information as JSON text; only the notifyUser value changes between
        // calls.
        GlobalVariables.setUserInformation(app(), "{\"contactPhone\":\"3165550201\",\"notifyUser\":" + notify + "}");
    }

    @Test
    public void theAlarmTwoHoursBeforePostsTheReminderThatOpensTheAppointment() {
        wantsReminder(true);
        // Any earlier reminder is cancelled first, so the next scheduled alarm read afterwards is
        // the one this test sets.
        GTDUtility.cancelAlarmNotification(app());
        // An appointment three hours ahead puts the alarm one hour ahead; the test delivers its
        // broadcast at once.
        Intent broadcast = scheduledReminder(System.currentTimeMillis() + 3 * HOUR);
        assertEquals(OnetimeAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());

        new OnetimeAlarmReceiver().onReceive(app(), broadcast);
        // The notification is looked up by the id the receiver posts it under.
        Notification reminder = Shadows.shadowOf(notifications()).getNotification(1001);
        assertEquals("Appointment today at 10:00 AM", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("at Downtown Wichita Collision. Tap to view more.", reminder.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = Shadows.shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("notifyShop", false));
    }

    @Test
    public void noReminderIsPostedWhenStaleOrNotWanted() {
        wantsReminder(true);
        // An appointment an hour ago yields a trigger three hours ago, and the receiver posts
        // nothing for it.
        new OnetimeAlarmReceiver().onReceive(app(), scheduledReminder(System.currentTimeMillis() - HOUR));
        assertEquals(0, Shadows.shadowOf(notifications()).size());

        wantsReminder(false);
        // A future appointment is also skipped once notifyUser is false.
        new OnetimeAlarmReceiver().onReceive(app(), scheduledReminder(System.currentTimeMillis() + 3 * HOUR));
        assertEquals(0, Shadows.shadowOf(notifications()).size());
    }
}
