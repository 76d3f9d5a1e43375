/*
 * Drives the main screen, which lists installed applications as templates the user can switch on
 * or off, and wires search, service toggles, billing and a banner ad around it. A background
 * LoadList task fills the static mListTemplates and mFullList caches, either by filtering the
 * cached full list on app name or by loading from TemplateDAO, then builds a new
 * ListTemplatesAdapter on the UI thread. Once onCreate detects notification access, it loads the
 * list and starts billing setup. A successful billing connection queries the premium product, then
 * the purchases, which store the premium flag and call initAds(). initAds() skips premium users
 * and otherwise resolves ad consent, possibly through a consent form, before loading an adaptive
 * banner.
 */
package com.belrorio.notificationreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.notificationreader.adapter.ListTemplatesAdapter;
import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.model.Template;
import com.belrorio.notificationreader.service.TTSService;
import com.belrorio.notificationreader.util.AdsHelper;
import com.belrorio.notificationreader.util.Constants;
import com.belrorio.notificationreader.util.Globals;
import com.belrorio.notificationreader.util.Processor;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "MainActivity";
    /**
     * Static, so the filtered list outlives this activity instance. doInBackground replaces the
     * reference rather than mutating it, and the adapter built in onPostExecute wraps whatever it
     * points to at that moment.
     */
    public static List<Template> mListTemplates = new ArrayList<>();
    /**
     * Cache of every template from the last DAO load. Keyword searches and autocomplete
     * suggestions filter this list instead of querying the database again. Emptying it sends the
     * next unfiltered load back to the DAO.
     */
    public static List<Template> mFullList = new ArrayList<>();
    /**
     * Cleared at the end of onCreate. Nothing else in this class reads or sets it.
     */
    public static boolean dataChanged = false;
    Resources res;
    /**
     * Mirror of the saved main-service switch. refreshStatus reloads it from preferences, and
     * onClick reads it to decide whether disabling needs a confirmation.
     */
    public boolean status;
    private Activity activity;
    /**
     * True when mListTemplates holds the unfiltered list. The back key reads it.
     */
    private boolean fullList = true;
    /**
     * True until the first LoadList completes. While it is set, an unfiltered load always goes to
     * the DAO, even if the static mFullList already has entries left by an earlier instance.
     */
    private boolean init = true;
    private BroadcastReceiver notificationReceiver;
    private Toolbar tTopBar;
    private ListView lTemplates;
    private View lEmptyListTemplates;
    private TextView tEmptyListTemplates;
    private ImageButton bCancelText;
    private ImageButton vStatus;
    private ImageButton vTTSStatus;
    private ImageButton bSearchApp;
    private AutoCompleteTextView eSetText;
    private ArrayAdapter<String> mAppNamesAdapter;
    private ProgressDialog pDialog;
    private ListTemplatesAdapter mAdapter;
    private TemplateDAO mTemplateDao;
    private BillingClient mBillingClient;
    /**
     * Set by the billing setup callbacks. executeBillingRequest runs requests directly while this
     * is true and reconnects first otherwise.
     */
    private boolean mIsBillingServiceConnected;
    private AdView mAdView;

    /**
     * Kept as a field so the load callback can call show() on the same form that
     * displayConsentForm built.
     */
    private ConsentForm consentForm;

    private FrameLayout adContainerView;

    /**
     * Loads or filters the template list off the UI thread. keyword selects filtering. On an
     * unfiltered load that reaches the DAO, refresh selects a rescan of installed applications
     * over the stored templates. Each run shows the progress dialog in onPreExecute and swaps in a
     * new adapter in onPostExecute.
     */
    class LoadList extends AsyncTask<Long, String, String> {

        String keyword;
        boolean refresh = false;

        public LoadList(String keyword, boolean refresh) {
            this.keyword = keyword;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assumed unfiltered until doInBackground finishes a keyword filter, so a search that
            // returns early leaves it true.
            fullList = true;
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... longs) {
            try {
                // When Globals.isValidValue accepts the keyword, the cached full list is filtered.
                // Any other keyword, including null from createList(null, ...), rebuilds the
                // unfiltered list.
                if (Globals.isValidValue(keyword)) {

                    // With no cached full list there is nothing to filter. Returning leaves
                    // mListTemplates unchanged, so onPostExecute rebinds its previous contents.
                    if (!Globals.isValidValue(mFullList)) {
                        return null;
                    }

                    String lowercaseKeyword;
                    List<Template> tempList = new ArrayList<>();
                    lowercaseKeyword = keyword.toLowerCase(Locale.getDefault());
                    // Matching is a case-insensitive substring test on the app name in the default
                    // locale. For example, keyword "Mes" becomes "mes" and matches both "Messages"
                    // and "Games".
                    for (int i = 0; i < mFullList.size(); i++) {

                        //verifying if the process has been cancelled by the user
                        if(isCancelled()){
                            return null;
                        }

                        if (mFullList.get(i).getApp_name().toLowerCase(Locale.getDefault()).contains(lowercaseKeyword)) {
                            tempList.add(mFullList.get(i));
                        }
                    }
                    // The list object the current adapter still holds is left as it is; only the
                    // reference is replaced. onPostExecute builds a new adapter around the new list.
                    mListTemplates = new ArrayList<>(tempList);
                    // Clearing the temporary list does not touch mListTemplates, which was copied
                    // from it.
                    tempList.clear();
                    fullList = false;

                } else {
                    mListTemplates = new ArrayList<>();
                    // The DAO is consulted on this activity's first load, or when the cache is
                    // empty, as after reloadList. Otherwise the cached full list is copied, so
                    // clearing a search costs no database access.
                    if (init || !Globals.isValidValue(mFullList)) {
                        // refresh is true only when it comes from the refresh menu item through
                        // reloadList(true).
                        if (refresh) {
                            mListTemplates = mTemplateDao.refreshInstalledApplications(activity);
                        } else {
                            List<Template> storedTemplates = mTemplateDao.getAllTemplatesIfUnchanged(activity);
                            // A null result falls back to rescanning installed applications, the
                            // same as an explicit refresh.
                            if (storedTemplates == null) {
                                mListTemplates = mTemplateDao.refreshInstalledApplications(activity);
                            } else {
                                mListTemplates = storedTemplates;
                            }
                        }
                        // After this step mFullList is a separate list object from mListTemplates,
                        // although both hold the same Template objects.
                        mFullList.clear();
                        //assigning mListTemplates to mFullList in order to avoid querying further time in the DB
                        mFullList = new ArrayList<>(mListTemplates);
                    } else {
                        mListTemplates = new ArrayList<>(mFullList);
                    }
                    fullList = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            // Cleared after the first load so later unfiltered loads reuse mFullList.
            init = false;
            // A new adapter is built on every run because mListTemplates now refers to a different
            // list object than the one the current adapter holds.
            mAdapter = new ListTemplatesAdapter(activity, mListTemplates, mTemplateDao);
            lTemplates.setAdapter(mAdapter);
            refreshList();
            setProgressDialog(false);
        }
    }

    /**
     * Registers the service broadcast receiver before the UI is built, and releaseResources
     * unregisters it in onDestroy. Without notification access it returns before loading the list
     * or starting billing. onStart then sends the user to the welcome screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        notificationReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_ACTION_SERVICE_STATUS_CHANGED);
        intentFilter.addAction(Constants.BROADCAST_ACTION_SERVICE_RUNNING);
        this.registerReceiver(notificationReceiver, intentFilter);
        setContentView(R.layout.activity_main);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        activity = this;
        res = getResources();
        initViews();
        // refreshStatus uses vStatus and activity, so it must run after initViews and after the
        // activity field is assigned.
        refreshStatus();
        mAdapter = new ListTemplatesAdapter(activity, mListTemplates, mTemplateDao);
        lTemplates.setAdapter(mAdapter);
        mTemplateDao = new TemplateDAO(this);
        getIntent();

        //Verifying notification access has been granted
        if (!Globals.isNLServiceRunning(activity)) {
            return;
        }

        //initializing the list
        createList(null, false);
        //setting up billing, which initializes the ads afterwards
        initBillingClient();
        dataChanged = false;
    }

    @Override
    public void initBillingClient() {
        // Initialize a BillingClient with PurchasesUpdatedListener
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        // Establish a connection to Google Play
        startBillingConnection(new Runnable() {
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                //querying the products sku
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsBillingServiceConnected = false;
            }
        });
    }


    @Override
    public void executeBillingRequest(final Runnable runnable) {
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void initiatePurchaseFlow(String productKey) {

    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    @Override
    public void getBillingProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.belrorio.notificationreader.inapp.premium");
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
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
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                        } else {
                            //the products are available, now we check which of them have been purchased
                            queryPurchases(itemType);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(@BillingClient.SkuType final String itemType) {

        executeBillingRequest(new Runnable() {
            public void run() {
                //we initialize the purchases to false
                Globals.savePreferences("com.belrorio.notificationreader.inapp.premium", false, "inapp", activity);
                //we query the purchases of the given type
                mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            for (Purchase purchase : list) {

                                ArrayList<String> skus = purchase.getSkus();

                                int state = purchase.getPurchaseState();

                                //we verify if the current iteration contains premium or not
                                if (skus.contains("com.belrorio.notificationreader.inapp.premium")) {
                                    // Only the PURCHASED state stores true. For example, a premium
                                    // purchase still in the PENDING state stores false, so ads
                                    // keep showing until it completes.
                                    Globals.savePreferences("com.belrorio.notificationreader.inapp.premium", (state == Purchase.PurchaseState.PURCHASED), "inapp", activity);
                                } else {
                                    //here we can add lots of if to test others products
                                    if (skus.contains("android.test.purchased")) {
                                    }
                                }
                            }
                        }
                        //in any case when finishing the query, we try to show the ads
                        initAds();
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
    }

    @Override
    public void acknowledgePurchase(final String productToken, AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void endBillingConnection() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Asks the consent SDK for the user's status and stores whether the request location is in the
     * EEA or unknown, then picks how ads start. Outside that region ads start personalized. Inside
     * it, a saved personalized or non-personalized choice is applied directly, and UNKNOWN opens
     * the consent form. A failed update falls back to the status stored on the device.
     */
    public void getConsentStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {Constants.ADS_PUBLISHER_IDS};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                //saving that we are in a consent country
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                boolean requestLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();

                // Saved before the menu is invalidated, because onCreateOptionsMenu reads this
                // flag through Globals.isRequestLocationInEeaOrUnknown.
                Globals.savePreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, requestLocationInEeaOrUnknown, Constants.GENERAL_XML_FILENAME, activity);

                //refreshing menu items
                invalidateOptionsMenu();

                //if we are dealing with a consent country, we verify if the user has selected the ad-type, otherwise,
                //we assume a default configuration
                if (requestLocationInEeaOrUnknown) {
                    //consent has been verified, retrieving status (it is either of unknown, personalized or non-personalized)
                    // For UNKNOWN no ads start here. They start only after the form closes or
                    // fails to show.
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                    }
                }
                else{
                    //we initialize ads with personalized as it is ignored when dealing with a non consent country
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                //if we can't set the consent info, we init with default configurations
                initDefaultAdsConfiguration();
            }
        });
    }

    /**
     * Builds a form with personalized, non-personalized and ad-free options, then loads it. The
     * form is shown from the loaded callback, so it appears only after loading succeeds. The
     * change-consent menu item also calls this.
     */
    public void displayConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://blog.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(MainActivity.this, privacyUrl).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // Consent form loaded successfully.
                try {
                    // Show the consent form.
                    consentForm.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If showing fails, ads still start, non-personalized.
                    initAds(false);
                }
            }

            @Override
            public void onConsentFormOpened() {
                // Consent form was displayed.
            }

            @Override
            public void onConsentFormClosed(
                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // An ad-free choice opens the premium screen instead of storing a consent status.
                if (userPrefersAdFree) {
                    startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                    //disabling ads initially (the configuration won't be saved on the device storage,
                    // the dialog will popup again on app restart)
                    initAds(false);
                } else {
                    //determines if the status is personalized or not
                    boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

                    //saving the status locally
                    AdsHelper.setConsentStatus(activity, isPersonalizedAds);

                    //initializing the ads according to personalized or not (either personalized or non-personalized)
                    initAds(isPersonalizedAds);

                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // A load failure is only logged, and no ads start from this callback.
                Log.e(TAG, "Error loading consent form: " + errorDescription);
            }
        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    //default configuration used when the consent info could not be updated
    public void initDefaultAdsConfiguration() {
        ConsentStatus status = AdsHelper.getConsentStatus(activity);
        boolean isPersonalizedAds = AdsHelper.isPersonalizedAds(status);
        // A stored UNKNOWN status means the user never chose, so ads start non-personalized. Any
        // other stored status is mapped to the personalized flag by AdsHelper.
        if(status.equals(ConsentStatus.UNKNOWN)){
            //the user has not been prompted yet, initializing ads without personalization
            initAds(false);
        }
        else{
            initAds(isPersonalizedAds);
        }
    }

    /**
     * Entry point at the end of the purchase query. Premium users get neither a consent request
     * nor a banner.
     */
    public void initAds(){
        //when dealing with a premium user, ad initialization should be skipped
        boolean isPremiumUser = Globals.isPremiumUser(activity);

        if(isPremiumUser){
            return;
        }

        getConsentStatus();
    }

    /**
     * Initializes the Mobile Ads SDK and makes the container visible. It then queues the banner
     * load on the container's UI thread, so the banner is built after this work finishes. Any
     * exception is logged and leaves the banner unloaded.
     */
    public void initAds(boolean personalized) {
        try {
            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(FrameLayout.VISIBLE);
            //showing ads
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalized);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a fresh AdView and replaces whatever the container held, so repeated
     * consent changes leave a single banner in the container.
     */
    private void loadBanner(boolean personalized) {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));

        //Here we remove the current ad view prior to add the new one
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(personalized));
    }

    // Determine the screen width to use for the ad width.
    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume. Once the user has become premium, the banner is destroyed and the
     * container hidden. Otherwise the paused banner is resumed. With no banner yet, it does
     * nothing.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(FrameLayout.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AsyncTask.execute runs tasks one after another, so overlapping list requests are applied in
     * the order they were made.
     */
    public void createList(String keyword, boolean refresh) {
        new LoadList(keyword, refresh).execute();
    }

    @Override
    public void onClick(View view) {
        // Read once up front. The cancel and search branches use it.
        String keyword = eSetText.getText().toString();

        switch (view.getId()) {
            case R.id.vStatus:
                // Disabling the main service asks for confirmation, while enabling takes effect at
                // once.
                if (status) {
                    showDialogConfirmation(new Runnable() {
                        public void run() {
                            setMainServiceStatus(false);
                        }
                    }, res.getString(R.string.disable_main_service), res.getString(R.string.disable_main_service_message));
                } else {
                    setMainServiceStatus(true);
                }
                break;
            case R.id.vTTSStatus:
                Processor.stopTTSService(activity);
                break;
            case R.id.bCancelText:
                // A first press on cancel clears non-empty text. A second press on the now-empty
                // box reloads the full list and hides the keyboard.
                if (Globals.isValidValue(keyword)) {
                    eSetText.setText("");
                } else {
                    createList(null, false);
                    Globals.hideKeyboard(activity, eSetText);
                }
                break;
            case R.id.bSearchApp:
                // An empty box is not searched. Focus and the keyboard move to it instead.
                if (Globals.isValidValue(keyword)) {
                    createList(keyword, false);
                } else {
                    eSetText.requestFocus();
                    Globals.showKeyboard(activity, eSetText);
                }
                break;
        }

    }

    /**
     * Reads the saved switch with true as the default, so a fresh install shows the service as
     * enabled. The button turns green or red through getBackgroundResource.
     */
    private void refreshStatus() {
        status = Globals.loadBooleanPreferences(Constants.SERVICE_STATUS_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, true);
        vStatus.setBackgroundResource(getBackgroundResource(status, activity));
    }

    /**
     * Updates the field, confirms with a toast and persists the value, then re-reads it so the
     * button reflects what was saved.
     */
    private void setMainServiceStatus(boolean serviceStatus) {
        status = serviceStatus;
        Globals.showToastMessage((status ? res.getString(R.string.main_service_successfully_enabled) : res.getString(R.string.main_service_successfully_disabled)), activity);
        Globals.savePreferences(Constants.SERVICE_STATUS_XML_KEY, status, Constants.GENERAL_XML_FILENAME, activity);
        refreshStatus();
    }

    /**
     * The stop button is enabled only while TTSService reports running. Its background and icon
     * switch between the running and idle resources. onResume and the receiver both call this.
     */
    private void refreshTTSStatus() {
        boolean ttsServiceRunning = TTSService.isRunning();
        vTTSStatus.setEnabled(ttsServiceRunning);
        vTTSStatus.setBackgroundResource(getBackgroundResource(ttsServiceRunning, activity));
        vTTSStatus.setImageResource(getImageResource(ttsServiceRunning, activity));
    }

    /**
     * The dialog is created once and reused. It is not cancelable, so the user waits until
     * LoadList's onPostExecute dismisses it.
     */
    public void setProgressDialog(boolean show) {
        try {
            if (show) {
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        try {
            //here we verify if the dialog is not null and if it shown to prevent 'window leaked exception'
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from outliving the visible activity. A later dismiss
        // from onPostExecute then finds it not showing and does nothing.
        dismissProgressDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a user who loses notification access while away is sent to the
        // welcome screen on return.
        sendToWelcome();
    }

    /**
     * Without notification access, opens WelcomeActivity in a new task and finishes this one. An
     * empty template list selects the welcome context, a populated one the main context.
     */
    private void sendToWelcome() {
        try {
            //Verifying notification access has been granted
            if (!Globals.isNLServiceRunning(activity)) {
                Bundle bundle = new Bundle();
                //we got to the main screen if and only if notification access has been granted, hence we check first if there is data
                String screenTitle = mListTemplates.isEmpty() ? WelcomeActivity.WELCOME_CONTEXT : WelcomeActivity.MAIN_CONTEXT;
                bundle.putString("WELCOME_CONTEXT", screenTitle);
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, WelcomeActivity.class);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and never reaches the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onKeyDownAction();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * With a filtered list, back restores the full list and clears the search box instead of
     * leaving. With the full list shown, it finishes the activity.
     */
    public void onKeyDownAction() {
        if (!fullList) {
            createList(null, false);
            eSetText.setText("");
        } else {
            finish();
        }
    }

    /**
     * Looks up the views and attaches the listeners. The text watcher rebuilds the autocomplete
     * suggestions from mFullList on each edit. Picking a suggestion runs a keyword search with the
     * completed text.
     */
    private void initViews() {
        vStatus = findViewById(R.id.vStatus);
        vStatus.setOnClickListener(this);

        vTTSStatus = findViewById(R.id.vTTSStatus);
        vTTSStatus.setOnClickListener(this);

        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
        lEmptyListTemplates = findViewById(R.id.lEmptyListTemplates);

        //Setting OnItemClickListener to the list
        lTemplates.setOnItemClickListener(this);

        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);
        bSearchApp = findViewById(R.id.bSearchApp);
        bSearchApp.setOnClickListener(this);
        eSetText = findViewById(R.id.eSetText);
        eSetText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Empty text keeps the previous suggestion adapter in place.
                if (!Globals.isValidValue(s.toString())) {
                    return;
                }
                String[] suggestedApps = getAllPackageNamesSuggestions(s.toString());

                // No cached list or no match also keeps the previous suggestions.
                if(!Globals.isValidValue(suggestedApps)){
                    return;
                }

                mAppNamesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, suggestedApps);
                mAppNamesAdapter.notifyDataSetChanged();
                eSetText.setAdapter(mAppNamesAdapter);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        eSetText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String keyword;
                // If reading the text throws, the keyword is null, and LoadList then takes its
                // unfiltered branch.
                try {
                    keyword = eSetText.getText().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    keyword = null;
                }
                createList(keyword, false);
            }
        });
    }

    @Override
    protected void onResume() {
        // Redraws the rows in case template states changed while the activity was away, syncs the
        // TTS button and updates the banner for a new premium state.
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        refreshTTSStatus();
        //we refresh the ad banner in case user has purchase our premium package
        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        //we verify if the current user is a premium user, in case this is true, we change the title from goPremium to Premium user
        MenuItem goPremium = menu.findItem(R.id.goPremium);
        MenuItem changeConsent = menu.findItem(R.id.changeConsent);

        boolean isPremium = Globals.isPremiumUser(this);
        boolean isInEEA = Globals.isRequestLocationInEeaOrUnknown(this);

        goPremium.setTitle(isPremium ? R.string.premium_user : R.string.go_premium);

        //the changeConsent option should only be visible when dealing with an app run in an European country, otherwise it is set to hidden
        //we also hide it in case the current user is a premium user
        changeConsent.setVisible(isInEEA && !isPremium);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.privacyPolicy) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://blog.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.changeConsent) {
            //this menu item is hidden when dealing with a premium user
            displayConsentForm();
        } else if (itemId == R.id.help) {
            bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
            bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://blog.example/p/troubleshooting-general.html");
            bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID");
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        } else if (itemId == R.id.settings) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
        } else if (itemId == R.id.disableAll) {
            showDialogConfirmation(new Runnable() {
                public void run() {
                    disableAllServices();
                }
            }, res.getString(R.string.disable_all), res.getString(R.string.disable_all_services_confirmation));
        } else if (itemId == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        } else if (itemId == R.id.refresh) {
            // Refresh rescans installed applications instead of reading the stored templates.
            reloadList(true);
        } else if (itemId == R.id.notificationListenerSettings) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        } else if (itemId == R.id.ttsSettings) {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } else if (itemId == R.id.rate) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("market://details?id=com.belrorio.notificationreader", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.share) {
            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.notificationreader", activity);
        } else if (itemId == R.id.moreApps) {
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        } else if (itemId == R.id.emailSupport) {
            if (Globals.isConnected(activity)) {
                Globals.startEmailActivity(activity, new String[]{"support@mail.example"}, Globals.getSupportEmailSubject(activity), "");
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        return false;
    }

    private void reloadList(boolean refresh) {
        // Emptying both lists makes LoadList see an empty cache, so it queries the DAO even after
        // init. The adapter's list is replaced, not cleared, as the adapter is not told of it.
        mFullList.clear();
        mListTemplates = new ArrayList<>();

        // Clearing the box fires the text watcher, which returns at once on empty text.
        eSetText.setText("");
        Globals.hideKeyboard(activity, eSetText);
        createList(null, refresh);
    }

    /**
     * With nothing enabled, it only shows a message. Otherwise it sets every template's status
     * column to 0 in the database and reloads the list from the DAO so the rows show the new
     * state.
     */
    private void disableAllServices() {
        if (mTemplateDao.getEnabledTemplatesCount() == 0) {
            Toast.makeText(activity, res.getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }
        mTemplateDao.updateAllTemplates(0, "status");
        Toast.makeText(activity, res.getString(R.string.services_disabled), Toast.LENGTH_LONG).show();
        reloadList(false);
    }

    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * A null or empty list shows the empty-state layout in place of the ListView.
     */
    public void refreshList() {

        boolean emptyList = false;

        if (mListTemplates == null || mListTemplates.isEmpty()) {
            emptyList = true;
        }

        lEmptyListTemplates.setVisibility(emptyList ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(emptyList ? View.GONE : View.VISIBLE);
    }

    /**
     * Toggles the clicked template, but refuses this app's own package with an error. Non-premium
     * users cannot enable a template once three are enabled. With 3 enabled, enabling a fourth
     * opens the premium screen, while with 2 enabled it is enabled at once. Disabling always asks
     * for confirmation first.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        final Template clickedTemplate = mAdapter.getItem(position);
        if (clickedTemplate.getPackage_name().equals(Constants.APP_PACKAGE_NAME)) {
            Toast.makeText(activity, res.getString(R.string.error), Toast.LENGTH_LONG).show();
            return;
        }
        //Getting the new template status: 1 means we are enabling it, 0 means we are disabling it
        int status = clickedTemplate.getStatus() == 1 ? 0 : 1;

        int serviceCount = mTemplateDao.getEnabledTemplatesCount();

        if (status == 1 && (!Globals.isPremiumUser(activity) && serviceCount >= 3)) {
            startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_services_detail));
        } else {
            if (status == 1) {
                setPackageStatus(clickedTemplate, status, res.getString(R.string.service_enabled_successfully));
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setPackageStatus(clickedTemplate, 0, res.getString(R.string.service_disabled_successfully));
                    }
                };
                //the prompt is only shown when disabling a service
                showDialogConfirmation(runnable, res.getString(R.string.ignore), res.getString(R.string.ignore_package_confirmation));
            }
        }
    }

    /**
     * Writes the status to the database first, then sets it on the in-memory template, so the row
     * redraws in its new state without a reload.
     */
    private  void setPackageStatus(Template template, int status, String message) {
        mTemplateDao.updateTemplate(status, template.get_id(), "status");
        template.setStatus(status);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the app names in mFullList that contain the keyword, ignoring case. It returns null
     * when there is no cache or no match. The HashSet removes duplicates and leaves the order
     * unspecified. For example, two apps both named "Notes" give one suggestion.
     */
    public String[] getAllPackageNamesSuggestions(String keyword) {

        if(!Globals.isValidValue(mFullList)){
            return null;
        }

        String[] suggestedApps = null;
        List<String> tempList = new ArrayList<>();
        String keywordLowerCase = keyword.toLowerCase(Locale.getDefault());
        for (Template template : mFullList) {
            if (template.getApp_name().toLowerCase(Locale.getDefault()).contains(keywordLowerCase)) {
                tempList.add(template.getApp_name());
            }
        }

        if(!Globals.isValidValue(tempList)){
            return null;
        }

        //removing duplicated values from the list
        Set<String> set = new HashSet<>();
        set.addAll(tempList);
        suggestedApps = set.toArray(new String[set.size()]);
        return suggestedApps;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner, and refreshAd resumes it in onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void releaseResources() {
        try {
            this.unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTemplateDao.close();
        endBillingConnection();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Looks up the mipmap by name at runtime: the stop icon while the TTS service runs, the voice
     * icon otherwise. getIdentifier returns 0 when no resource matches, and 0 is also returned if
     * the lookup throws.
     */
    public int getImageResource(boolean serviceRunning, Context context) {
        int image = 0;
        try {
            String imageName = "";
            if (serviceRunning) {
                imageName = "ic_stop_white_48dp";
            } else {
                imageName = "ic_record_voice_over_white_48dp";
            }
            image = res.getIdentifier(imageName, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Same runtime lookup for the green (on) or red (off) rounded background drawable that both
     * status buttons use.
     */
    public int getBackgroundResource(boolean status, Context context) {
        int backgroundResource = 0;
        try {

            String imageName = "";
            if (status) {
                imageName = "green_500_standard_rounded_drawable";
            } else {
                imageName = "red_500_standard_rounded_drawable";
            }
            backgroundResource = res.getIdentifier(imageName, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backgroundResource;
    }

    /**
     * Handles the two actions registered in onCreate. A status change redraws the rows, and a
     * running notice refreshes the TTS button. An intent without an action ends in the catch
     * block, since switching on a null string throws.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = null;
            try {

                action = intent.getAction();

                switch (action) {
                    case Constants.BROADCAST_ACTION_SERVICE_STATUS_CHANGED:
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        break;
                    case Constants.BROADCAST_ACTION_SERVICE_RUNNING:
                        refreshTTSStatus();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The action runs only on the positive button, before the dialog is dismissed. The neutral
     * button just closes it. This helper guards disabling the main service, disabling all services
     * and disabling a single template.
     */
    private void showDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (runnable != null) {
                    runnable.run();
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
