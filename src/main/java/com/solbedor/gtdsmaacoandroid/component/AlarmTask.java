package com.solbedor.gtdsmaacoandroid.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * This class is responsible for setting the alarm,whenever the user schedules an appointment.
 *
 */
public class AlarmTask implements Runnable {

    /**
     * run reads this flag; schedule sets it and cancel clears it, so each run either sets or
     * cancels.
     */
    private boolean schedule = true;
    /**
     * Request code for the PendingIntent; it is always 0, so cancelling matches the alarm that was
     * set.
     */
    private int requestCode = 0;

    private Context context;
    private Calendar date;
    AlarmManager alarmManager;
     
    public AlarmTask(Context context){
        this.context = context;
        this.date = null;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void run() {
        if(schedule)
            setSchedule();
        else
            cancelSchedule();
    }

    protected synchronized void setSchedule() {
        // date is null when nothing was scheduled or the time could not be applied; no alarm is
        // set then.
        if(date != null){
            Intent intent = new Intent(this.context, OnetimeAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);
        }
    }

    protected synchronized void cancelSchedule() {
        Intent intent = new Intent(this.context, OnetimeAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        // Cancelling matches on intent and request code, so it removes the alarm set with the same
        // requestCode.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * This function is used to set the schedule when the alarm should be raised
     * @param alarmTime time of the alarm in milliseconds
     * @return this task
     */
    public AlarmTask schedule(long alarmTime) {
        // A new Calendar each call keeps an earlier schedule's time from leaking into this one.
        date = Calendar.getInstance();
        requestCode = 0;
        try {
        	date.setTimeInMillis(alarmTime);
        } catch (Exception e) {
            date = null;
        }
        schedule = true;
        return this;
    }

    public AlarmTask cancel() {
        schedule = false;
        requestCode = 0;
        return this;
    }
}
