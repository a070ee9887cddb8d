package com.ixsanor.wordsoup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Part of the WakefulIntentService replacement: hands each alarm to the AlarmListener named by the
 * manifest meta-data, and schedules the alarms again when the device has booted.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        WakefulIntentService.AlarmListener listener = WakefulIntentService.getListener(context);
        if (listener == null)
            return;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            WakefulIntentService.scheduleAlarms(listener, context, true);
        }
        else
        {
            WakefulIntentService.alarmFired(context);
            listener.sendWakefulWork(context);
        }
    }
}
