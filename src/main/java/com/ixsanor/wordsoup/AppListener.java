/*
 * Sets up the repeating background alarm that wakes the device and hands work to SynchService, and
 * reports how old the last run may get. Both the alarm interval and the maximum age come from the
 * stored poll interval, falling back to the service default.
 */
package com.ixsanor.wordsoup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

public class AppListener implements WakefulIntentService.AlarmListener {
  @Override
  public void scheduleAlarms(AlarmManager manager, PendingIntent pending,
      Context ctxt) {
    // The default interval is used when no settings exist or the stored interval is -1.
    long pollInterval = SynchService.DEFAULT_POLL_INTERVAL;

    SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, ctxt);
    if (null != settings) {
      pollInterval = settings.pollInterval;
      if (pollInterval == -1) {
    	  pollInterval = SynchService.DEFAULT_POLL_INTERVAL;
      }
    }
    // The first run comes BOOT_POLL_DELAY after now on the elapsed-realtime clock, waking the
    // device, and then repeats every pollInterval milliseconds.
    manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + SynchService.BOOT_POLL_DELAY, pollInterval, pending);
  }

  @Override
  public void sendWakefulWork(Context ctxt) {
    // Each alarm starts SynchService through the wakeful intent service.
    WakefulIntentService.sendWakefulWork(ctxt, SynchService.class);
  }

  @Override
  public long getMaxAge(Context ctxt) {
	long pollInterval = SynchService.DEFAULT_POLL_INTERVAL;

    SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, ctxt);
    if (null != settings) {
      pollInterval = settings.pollInterval;
      if (pollInterval == -1) {
    	  pollInterval = SynchService.DEFAULT_POLL_INTERVAL;
      }
    }
    // The allowed age is two poll intervals, so one missed run is tolerated: a 900000 ms interval
    // gives 1800000.
    return 2*pollInterval;
  }
}
