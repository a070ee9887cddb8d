package com.greystripe.sdk;

/**
 * Stand-in for the Greystripe ads SDK, which can't be had here: why no ad came.
 */
public enum GSAdErrorCode { NO_AD, NETWORK_ERROR }
