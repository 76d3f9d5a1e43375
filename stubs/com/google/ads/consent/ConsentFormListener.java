package com.google.ads.consent;

/**
 * Stand-in for the consent SDK, which no registry here serves: told what the consent form does.
 */
public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
