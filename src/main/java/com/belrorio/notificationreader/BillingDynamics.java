package com.belrorio.notificationreader;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The billing steps shared by the screens that talk to Google Play Billing: MainActivity checks
 * the purchases at start, PremiumActivity sells premium.
 */
public interface BillingDynamics {

    void initBillingClient();

    void startBillingConnection(Runnable executeOnSuccess);

    void executeBillingRequest(Runnable runnable);

    void initiatePurchaseFlow(String productKey);

    void handlePurchase(Purchase purchase);

    void getBillingProducts();

    void querySkuDetailsAsync(@BillingClient.SkuType String itemType, List<String> skuList);

    void queryPurchases(@BillingClient.SkuType String itemType);

    void consumePurchase(String purchaseToken);

    void acknowledgePurchase(String productToken, AcknowledgePurchaseResponseListener listener);

    void endBillingConnection();
}
