/*
 * Robolectric checks of how MainActivity shows ads. The banner helper drives initAds through the
 * consent form and reads the one view placed in the ad container; the tests cover the state right
 * after launch, the three consent choices, skipping the form when a choice is stored, pausing the
 * banner with the screen, and no form for a premium user.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrorio.notificationreader.util.Globals;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Starts ads as the purchase check does, answers the consent form, and returns the banner text.
     */
    private static String banner(MainActivity main, int choice) {
        // Resetting the status to UNKNOWN makes initAds raise the form each time, so one test can
        // try every choice.
        ConsentInformation.getInstance(main).setConsentStatus(ConsentStatus.UNKNOWN);
        main.initAds();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // Runs the work posted to the main thread so the banner is in the container before it is
        // read.
        ShadowLooper.idleMainLooper();
        FrameLayout container = main.findViewById(R.id.ad_view_container);
        // Exactly one child: a new banner must replace the previous one rather than stack on it.
        assertEquals(1, container.getChildCount());
        return ((TextView) container.getChildAt(0)).getText().toString();
    }

    @Test
    public void billingCheckAtStartLeavesTheUserUnpaidAndWithoutAds() throws Exception {
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();

        assertFalse(Globals.isPremiumUser(main));
        assertEquals(View.GONE, main.findViewById(R.id.ad_view_container).getVisibility());
    }

    @Test
    public void consentChoicesDecideTheBannerWhichFollowsTheScreen() throws Exception {
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();
        FrameLayout container = main.findViewById(R.id.ad_view_container);

        // Choice 0 gives the personalized banner; choices 1 and 2 give the non-personalized one,
        // and choice 2 also opens PremiumActivity and leaves the status UNKNOWN.
        assertEquals("Ad", banner(main, 0));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        assertTrue(Globals.isRequestLocationInEeaOrUnknown(main));
        assertEquals("Ad (non-personalized)", banner(main, 1));
        assertEquals("Ad (non-personalized)", banner(main, 2));
        assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(main).getConsentStatus());

        // A stored choice skips the form.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ConsentInformation.getInstance(main).setConsentStatus(ConsentStatus.PERSONALIZED);
        main.initAds();
        ShadowLooper.idleMainLooper();
        // The same dialog instance as before proves no new form was built.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        AdView adView = (AdView) container.getChildAt(0);
        assertEquals("Ad", adView.getText().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The screen's pause and resume reach the banner.
        assertTrue(adView.isPaused());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(adView.isPaused());

        Globals.savePreferences("com.belrorio.notificationreader.inapp.premium", true, "inapp", main);
        ConsentInformation.getInstance(main).setConsentStatus(ConsentStatus.UNKNOWN);
        main.initAds();
        // With the premium flag saved, no form appears even though the status is UNKNOWN again.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
    }
}
