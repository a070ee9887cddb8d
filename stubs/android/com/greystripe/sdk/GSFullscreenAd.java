package com.greystripe.sdk;

import android.content.Context;

/**
 * Stand-in for the Greystripe ads SDK, which can't be had here: a full-screen ad that never
 * arrives, so isAdReady stays false and display is never reached.
 */
public class GSFullscreenAd implements GSAd
{
    public GSFullscreenAd(Context context, String appId) {}

    public void addListener(GSAdListener listener) {}

    /**
     * No listener is ever told; the SDK reports onFetchedAd or onFailedToFetchAd.
     */
    public void fetch() {}

    public boolean isAdReady()
    {
        return false;
    }

    public void display() {}
}
