package com.google.ads;

/**
 * Stand-in for the AdMob SDK's banner sizes, which can't be had here.
 */
public enum AdSize { BANNER }
