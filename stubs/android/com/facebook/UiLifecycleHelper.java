package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: hands the session's status changes to
 * the activity's callback while the activity is resumed.
 */
public class UiLifecycleHelper
{
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
    {
        this.callback = callback;
    }

    /**
     * This sets no active session; the SDK's onCreate makes one when none exists.
     */
    public void onCreate(Bundle savedInstanceState) {}

    public void onResume()
    {
        Session.addCallback(callback);
    }

    public void onPause()
    {
        Session.removeCallback(callback);
    }

    public void onDestroy()
    {
        Session.removeCallback(callback);
    }

    public void onSaveInstanceState(Bundle outState) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
