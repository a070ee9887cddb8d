package com.greystripe.sdk;

/**
 * Stand-in for the Greystripe ads SDK, which can't be had here: ad events.
 */
public interface GSAdListener
{
    void onAdClickthrough(GSAd ad);

    void onAdDismissal(GSAd ad);

    void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);

    void onFetchedAd(GSAd ad);
}
