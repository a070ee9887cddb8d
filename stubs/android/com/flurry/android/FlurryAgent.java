package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the Flurry analytics and ads SDK, which can't be had here: events and sessions
 * are dropped, and no ad is ever available.
 */
public class FlurryAgent
{
    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void setUserId(String userId) {}

    public static void setCaptureUncaughtExceptions(boolean capture) {}

    public static void logEvent(String eventId) {}

    public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout)
    {
        return false;
    }

    public static void getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {}
}
