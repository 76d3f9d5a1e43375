/*
 * Covers the premium path: MainActivity's menu opens PremiumActivity, a purchase is handed
 * straight to handlePurchase, and its effects show back on the main screen. A second test covers
 * billing that cannot connect. Purchases are built from JSON, so no billing connection is needed.
 * Globals.isPremiumUser is the flag both activities are checked against.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void handledPurchaseMakesTheUserPremium() throws Exception {
        String[] apps = {"Alarm", "Bank", "Chat", "Docs"};
        for (String app : apps) {
            Start.installApp("com.example." + app.toLowerCase(), app);
        }
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();
        TemplateDAO templates = new TemplateDAO(main);
        // All four apps are enabled, then Docs is set back to 0, leaving three enabled. The free
        // limit that the last step exceeds is met exactly.
        templates.updateAllTemplates(1, "status");
        templates.updateTemplate(0, templates.serviceExists("com.example.docs"), "status");
        // A free user's banner is loaded into the container; the purchase must later remove it.
        main.initAds(false);
        ShadowLooper.idleMainLooper();
        FrameLayout adContainer = main.findViewById(R.id.ad_view_container);
        assertEquals(1, adContainer.getChildCount());

        shadowOf(main).clickMenuItem(R.id.goPremium);
        PremiumActivity premium = (PremiumActivity) Start.open(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.go_premium_be_happy), text(premium, R.id.tPremiumTitle));
        assertEquals(main.getString(R.string.go_premium), text(premium, R.id.tPremiumMessage));
        // A purchase of the premium product is passed in directly, as the billing callback would
        // pass it.
        premium.handlePurchase(new Purchase("{\"productId\":\"com.belrorio.notificationreader.inapp.premium\","
                + "\"purchaseState\":1,\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature"));

        assertTrue(Globals.isPremiumUser(main));
        assertEquals(main.getString(R.string.premium_user), text(premium, R.id.tPremiumMessage));
        assertEquals(View.GONE, premium.findViewById(R.id.bBuyPremium).getVisibility());
        // Back on the main screen the banner goes on resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(0, adContainer.getChildCount());
        assertEquals(View.GONE, adContainer.getVisibility());

        // A fresh launch shows the premium title on the menu item and hides the consent item.
        main = (MainActivity) Start.launch();
        Toolbar toolbar = main.findViewById(R.id.tTopBar);
        assertEquals(main.getString(R.string.premium_user), toolbar.getMenu().findItem(R.id.goPremium).getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.changeConsent).isVisible());
        ListView list = main.findViewById(R.id.lTemplates);
        // Enabling the fourth app now succeeds without opening PremiumActivity.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
        assertEquals(main.getString(R.string.service_enabled_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(4, templates.getEnabledTemplatesCount());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutPlayStoreBillingIsUnavailableAndTheUserStaysUnpaid() throws Exception {
        // Extras under the same keys MainActivity fills when it opens this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", "Unlimited apps").putExtra("PREMIUM_MESSAGE", "Go premium");
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();

        // Without a connected billing client, tapping buy only shows billing_unavailable.
        premium.findViewById(R.id.bBuyPremium).performClick();
        assertEquals(premium.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        // A USER_CANCELED update with a null purchase list is answered with a toast and no crash.
        premium.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals(premium.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        // A purchase in another state leaves the user unpaid and the buy button visible.
        premium.handlePurchase(new Purchase("{\"productId\":\"com.belrorio.notificationreader.inapp.premium\",\"purchaseState\":4}", "signature"));

        assertFalse(Globals.isPremiumUser(premium));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.bBuyPremium).getVisibility());
    }
}
