package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads, which no registry here serves: what MobileAds.initialize hands
 * its listener. The project reads none of it.
 */
public interface InitializationStatus {
}
