/*
 * Sells the premium item and records it once bought. onCreate shows the title and message from the
 * intent, hides the buy button for a premium user and builds a billing client without connecting.
 * A click queries the product's details through executeBillingRequest, which connects on first
 * use, and launches the purchase screen; the result comes back to onPurchasesUpdated, whose
 * handlePurchase saves the premium flag, refreshes the screen and acknowledges the purchase. The
 * connection flag is shared by the callbacks, and the connection is ended in onDestroy.
 */
package com.belrorio.notificationreader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationreader.util.Constants;
import com.belrorio.notificationreader.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Sells premium (unlimited apps, no ads) through Google Play Billing. A premium user is told so
 * and offered no purchase.
 */
public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {

    public static final String TAG = "PremiumActivity";

    /**
     * Kept for the anonymous listeners below, where this would refer to the listener instead of
     * the screen.
     */
    private Activity activity;
    private TextView tPremiumMessage;
    private View bBuyPremium;
    private BillingClient mBillingClient;
    /**
     * Set only by the setup callback and cleared on disconnect; it decides whether a request runs
     * at once or waits for a new connection.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        activity = this;

        tPremiumMessage = findViewById(R.id.tPremiumMessage);
        bBuyPremium = findViewById(R.id.bBuyPremium);
        bBuyPremium.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ((TextView) findViewById(R.id.tPremiumTitle)).setText(bundle.getString("PREMIUM_TITLE"));
            tPremiumMessage.setText(bundle.getString("PREMIUM_MESSAGE"));
        }
        // Runs after the extras are applied, so a premium user's message replaces the one passed
        // in.
        refreshPremiumStatus();
        initBillingClient();
    }

    private void refreshPremiumStatus() {
        // Only ever hides the button and replaces the message; a non-premium user keeps the
        // intent's message.
        if (Globals.isPremiumUser(activity)) {
            tPremiumMessage.setText(R.string.premium_user);
            bBuyPremium.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The buy button is the only view registered with this listener.
        initiatePurchaseFlow(Constants.ITEM_SKU_PREMIUM);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }

    @Override
    public void initBillingClient() {
        // The connection starts with the first billing request.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // On success the waiting request runs inside this callback; on failure it is
                // dropped after the toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // No Play Store, or billing unavailable: the user stays unpaid.
                    Globals.showToastMessage(getString(R.string.billing_unavailable), activity);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest start a fresh connection
                // instead of calling a disconnected client.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {
        // Example: the first click finds the flag false, so the query waits in
        // startBillingConnection and runs once setup reports OK; later clicks run it at once.
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void initiatePurchaseFlow(String productKey) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productKey);
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    @Override
    public void getBillingProducts() {
        // The product is queried when a purchase starts, in initiatePurchaseFlow.
    }

    @Override
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // A failed query and an empty or null list are treated alike, since there
                        // is no product to sell.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                            Globals.showToastMessage(getString(R.string.billing_unavailable), activity);
                        } else {
                            // Only the first detail is used; the list was built from a single SKU
                            // in initiatePurchaseFlow.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                            mBillingClient.launchBillingFlow(activity, flowParams);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(@BillingClient.SkuType String itemType) {
        // MainActivity restores the purchases at start.
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // OK with a null list is not treated as success and ends in the billing-unavailable toast,
        // as every code other than OK and USER_CANCELED does.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Globals.showToastMessage(getString(R.string.purchase_cancelled), activity);
        } else {
            Globals.showToastMessage(getString(R.string.billing_unavailable), activity);
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // A pending purchase fails the PURCHASED check and is not recorded here; an item other
        // than premium is ignored too.
        if (purchase.getSkus().contains(Constants.ITEM_SKU_PREMIUM)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The key MainActivity.queryPurchases writes.
            Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, activity);
            refreshPremiumStatus();
            // The flag is saved before acknowledging, so premium shows at once; the
            // acknowledgement result is only logged.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d(TAG, "Acknowledged. Response code: " + billingResult.getResponseCode());
                    }
                });
            }
        }
    }

    @Override
    public void consumePurchase(String purchaseToken) {
        // Premium is bought once and never consumed.
    }

    @Override
    public void acknowledgePurchase(final String productToken, final AcknowledgePurchaseResponseListener listener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // Runs through executeBillingRequest like the query, so it also reconnects if the
                // service dropped since the purchase.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(productToken).build();
                mBillingClient.acknowledgePurchase(params, listener);
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // The client is ended and dropped only when ready; a second call finds it null and does
        // nothing.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
