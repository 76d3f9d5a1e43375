/*
 * Reads and stores the user's ad consent choice through the consent SDK and builds an ad request
 * that matches it. A null status, or any status other than PERSONALIZED, counts as
 * non-personalized in isPersonalizedAds, whose result can be passed straight to getAdRequest.
 */
package com.belrorio.notificationreader.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus(Context context) {
        return ConsentInformation.getInstance(context).getConsentStatus();
    }

    /**
     * Only two states are ever written: true maps to PERSONALIZED and false to NON_PERSONALIZED,
     * so UNKNOWN is never set here.
     */
    public static void setConsentStatus(Context context, boolean isPersonalizedAds) {
        ConsentStatus consentStatus = isPersonalizedAds ? ConsentStatus.PERSONALIZED
                : ConsentStatus.NON_PERSONALIZED;
        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        return consentStatus != null && consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static AdRequest getAdRequest(boolean personalize) {
        AdRequest adRequest;
        if (personalize) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // Setting the npa extra to 1 in the AdMob adapter's network extras asks for
            // non-personalized ads for this request only.
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        return adRequest;
    }
}
