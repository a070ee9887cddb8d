package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Stand-in for the AdMob SDK's banner view, which can't be had here: it stays empty.
 */
public class AdView extends RelativeLayout
{
    public AdView(Activity activity, AdSize adSize, String adUnitId)
    {
        super(activity);
    }

    public void loadAd(AdRequest request) {}

    public void destroy() {}
}
