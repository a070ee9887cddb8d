package com.greystripe.sdk;

/**
 * Stand-in for the Greystripe ads SDK, which can't be had here: an ad.
 */
public interface GSAd
{
    void addListener(GSAdListener listener);

    void fetch();

    boolean isAdReady();
}
