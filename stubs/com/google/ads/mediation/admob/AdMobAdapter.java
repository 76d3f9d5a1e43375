package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads, which no registry here serves: the AdMob network, named to key
 * its extras in an AdRequest.
 */
public final class AdMobAdapter {
}
