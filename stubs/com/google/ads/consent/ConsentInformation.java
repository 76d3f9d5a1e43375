package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the consent SDK, which no registry here serves. The user's consent status is kept
 * in the app's SharedPreferences, UNKNOWN until set. There is no consent server here to locate the
 * user, so an update treats the location as unknown: isRequestLocationInEeaOrUnknown is true after
 * it, and the listener gets the stored status.
 */
public class ConsentInformation {

    private static final String PREFERENCES = "consent_information";
    private static final String STATUS_KEY = "consent_status";
    private static final String LOCATION_KEY = "location_in_eea_or_unknown";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        preferences.edit().putBoolean(LOCATION_KEY, true).commit();
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return preferences.getBoolean(LOCATION_KEY, false);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(STATUS_KEY, consentStatus.name()).commit();
    }
}
