package com.ixsanor.wordsoup;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.PowerManager;

import org.xmlpull.v1.XmlPullParser;

/**
 * Small replacement for the WakefulIntentService library, which no registry serves. An
 * IntentService that holds a partial wake lock from sendWakefulWork until doWakefulWork has run.
 * Alarms go to AlarmReceiver, which hands them to the AlarmListener that the receiver's manifest
 * meta-data (res/xml/wakeful.xml) names, and schedules them again after a reboot.
 */
public abstract class WakefulIntentService extends IntentService
{
    public interface AlarmListener
    {
        void scheduleAlarms(AlarmManager manager, PendingIntent pending, Context ctxt);
        void sendWakefulWork(Context ctxt);
        long getMaxAge(Context ctxt);
    }

    static final String META_DATA = "com.ixsanor.wordsoup.wakeful";
    private static final String PREFS = "com.ixsanor.wordsoup.wakeful";
    private static final String LAST_ALARM = "lastAlarm";
    private static PowerManager.WakeLock lock;

    protected abstract void doWakefulWork(Intent intent);

    public WakefulIntentService(String name)
    {
        super(name);
        // Intents are redelivered after the process dies, but unlike the library, which also
        // overrides onStartCommand to take the lock again for a redelivered intent, nothing here
        // acquires it then, so such an intent runs without the wake lock and the isHeld check in
        // onHandleIntent is what keeps release from being called on a lock that is not held.
        setIntentRedelivery(true);
    }

    private static synchronized PowerManager.WakeLock getLock(Context context)
    {
        if (lock == null)
        {
            PowerManager manager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PREFS);
            lock.setReferenceCounted(true);
        }
        return lock;
    }

    public static void sendWakefulWork(Context ctxt, Class<?> service)
    {
        getLock(ctxt).acquire();
        ctxt.startService(new Intent(ctxt, service));
    }

    /**
     * Schedules the listener's alarm when forced, or when no alarm has fired within the
     * listener's maximum age.
     */
    public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force)
    {
        SharedPreferences prefs = ctxt.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastAlarm = prefs.getLong(LAST_ALARM, 0);
        if (force || lastAlarm == 0 || System.currentTimeMillis() - lastAlarm > listener.getMaxAge(ctxt))
        {
            AlarmManager manager = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
            listener.scheduleAlarms(manager, alarmIntent(ctxt), ctxt);
        }
    }

    public static void cancelAlarms(Context ctxt)
    {
        AlarmManager manager = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarmIntent(ctxt));
        ctxt.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(LAST_ALARM).apply();
    }

    private static PendingIntent alarmIntent(Context ctxt)
    {
        return PendingIntent.getBroadcast(ctxt, 0, new Intent(ctxt, AlarmReceiver.class), 0);
    }

    static void alarmFired(Context ctxt)
    {
        ctxt.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(LAST_ALARM, System.currentTimeMillis()).apply();
    }

    /**
     * The listener class named by the listener attribute of res/xml/wakeful.xml, which the
     * receiver's meta-data points at.
     */
    static AlarmListener getListener(Context ctxt)
    {
        try
        {
            int resource = ctxt.getPackageManager().getReceiverInfo(new ComponentName(ctxt, AlarmReceiver.class),
                    PackageManager.GET_META_DATA).metaData.getInt(META_DATA);
            XmlResourceParser xml = ctxt.getResources().getXml(resource);
            while (xml.next() != XmlPullParser.END_DOCUMENT)
            {
                String name = xml.getEventType() == XmlPullParser.START_TAG ? xml.getAttributeValue(null, "listener") : null;
                if (name != null)
                    return (AlarmListener) Class.forName(name).getDeclaredConstructor().newInstance();
            }
        }
        catch (Exception e) {}
        return null;
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        try
        {
            doWakefulWork(intent);
        }
        finally
        {
            PowerManager.WakeLock wakeLock = getLock(this);
            if (wakeLock.isHeld())
                wakeLock.release();
        }
    }
}
