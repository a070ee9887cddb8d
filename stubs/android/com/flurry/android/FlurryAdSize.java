package com.flurry.android;

/**
 * Stand-in for the Flurry ads SDK: where a banner would go.
 */
public enum FlurryAdSize { BANNER_TOP, BANNER_BOTTOM, FULLSCREEN }
