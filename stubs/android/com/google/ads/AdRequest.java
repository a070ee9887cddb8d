package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad request, which can't be had here.
 */
public class AdRequest
{
}
