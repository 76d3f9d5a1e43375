/*
 * Drives MainActivity the way a user would. Each test installs apps, grants notification access
 * and launches through Start, then taps rows, buttons, dialogs and menu items. It then checks the
 * list rows, toasts, stored templates and preferences. The private helpers share one pattern: act
 * on a view, then idle the main looper so posted work has run before the next assertion. The tests
 * rely on Start.launch clearing MainActivity's static lists, so rows from an earlier launch do not
 * carry over.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each label becomes the package com.example.<label in lower case>, so "Mail" is installed as
     * com.example.mail. Access is granted so the launch lands on MainActivity rather than the
     * welcome screen.
     */
    private static MainActivity main(String... labels) throws Exception {
        for (String label : labels) {
            Start.installApp("com.example." + label.toLowerCase(), label);
        }
        Start.grantNotificationAccess(true);
        return (MainActivity) Start.launch();
    }

    /**
     * Builds every row through the current adapter's getView and reads its name text, which gives
     * the labels in display order. The assertions expect alphabetical order, as "Calculator"
     * before "Calendar" shows.
     */
    private static List<String> names(MainActivity main) {
        ListView list = main.findViewById(R.id.lTemplates);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the row built for that position with id 0. In these tests a click toggles that app's
     * template on or off.
     */
    private static void clickRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lTemplates);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * Presses the positive button of the most recent dialog, then idles the looper so the
     * confirmed action and its toast have happened before the test checks them.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchSuggestsFiltersClearsAndBackLeavesTheSearchFirst() throws Exception {
        MainActivity main = main("Calendar", "Calculator", "Mail");
        AutoCompleteTextView search = main.findViewById(R.id.eSetText);

        // The mixed case is deliberate: the suggestions match without regard to case, so "cAL"
        // offers Calendar and Calculator but not Mail.
        search.setText("cAL");
        assertEquals(2, search.getAdapter().getCount());
        ListAdapter shown = ((ListView) main.findViewById(R.id.lTemplates)).getAdapter();
        click(main, R.id.bSearchApp);
        assertEquals(List.of("Calculator", "Calendar"), names(main));
        // The adapter on screen while the search ran keeps its rows; it is swapped, not emptied.
        assertEquals(3, shown.getCount());
        // The first clear only empties the field and keeps the two filtered rows; the second
        // clear, on an already empty field, brings back all three.
        click(main, R.id.bCancelText);
        assertEquals("", search.getText().toString());
        assertEquals(2, names(main).size());
        click(main, R.id.bCancelText);
        assertEquals(3, names(main).size());

        search.setText("mail");
        click(main, R.id.bSearchApp);
        assertEquals(List.of("Mail"), names(main));
        // Back while a search is shown restores the full list and keeps the activity open; only
        // the second Back finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(3, names(main).size());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void enablingAndDisablingAnAppFromTheList() throws Exception {
        MainActivity main = main("Mail");
        TemplateDAO templates = new TemplateDAO(main);

        // A free user's first tap enables the app with no dialog. enabledAppExists returns -1 when
        // the package has no enabled template.
        clickRow(main, 0);
        assertEquals(main.getString(R.string.service_enabled_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(templates.enabledAppExists("com.example.mail") != -1);
        // Tapping an enabled row asks first; the template is removed only after the dialog is
        // confirmed.
        clickRow(main, 0);
        confirm();
        assertEquals(main.getString(R.string.service_disabled_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, templates.enabledAppExists("com.example.mail"));
    }

    @Test
    public void freeUsersFourthAppOpensPremiumAndTheOwnEntryIsRefused() throws Exception {
        Start.installApp("com.example.alarm", "Alarm");
        // The app's own package gets a template with status 0 before launch, so it appears as a
        // row, last by name.
        new TemplateDAO(org.robolectric.RuntimeEnvironment.getApplication()).createTemplate("com.belrorio.notificationreader", 0, 0, 0, "Notification Reader");
        MainActivity main = main("Bank", "Chat", "Docs");
        assertEquals(List.of("Alarm", "Bank", "Chat", "Docs", "Notification Reader"), names(main));

        // Row 4 is the app's own entry; enabling it is refused with the error toast.
        clickRow(main, 4);
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // Taps Alarm, Bank, Chat and Docs in turn. The first three are enabled; the fourth goes
        // past the free limit and opens PremiumActivity with the unlimited-services title, so the
        // count stays at 3.
        for (int i = 0; i < 4; i++) {
            clickRow(main, i);
        }
        Intent premium = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(main.getString(R.string.unlimited_services), premium.getStringExtra("PREMIUM_TITLE"));
        assertEquals(3, new TemplateDAO(main).getEnabledTemplatesCount());
    }

    @Test
    public void mainSwitchAsksBeforeTurningOffAndTurnsOnAtOnce() throws Exception {
        MainActivity main = main();
        android.view.View vStatus = main.findViewById(R.id.vStatus);
        // Green means the main service is on at launch.
        assertEquals(R.drawable.green_500_standard_rounded_drawable, shadowOf(vStatus.getBackground()).getCreatedFromResId());

        // Turning off waits for confirmation: before confirm, the status read with default true is
        // still true.
        click(main, R.id.vStatus);
        assertTrue(Globals.loadBooleanPreferences("status", "preferences", main, true));
        confirm();
        assertFalse(Globals.loadBooleanPreferences("status", "preferences", main, true));
        assertEquals(R.drawable.red_500_standard_rounded_drawable, shadowOf(vStatus.getBackground()).getCreatedFromResId());
        // Turning back on needs no dialog. Reading with default false proves that true was
        // actually written.
        click(main, R.id.vStatus);
        assertTrue(Globals.loadBooleanPreferences("status", "preferences", main, false));
        assertEquals(main.getString(R.string.main_service_successfully_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disableAllAndRefreshFromTheMenu() throws Exception {
        MainActivity main = main("Mail", "Maps");
        // With nothing enabled, Disable all still asks, then reports no_data.
        shadowOf(main).clickMenuItem(R.id.disableAll);
        confirm();
        assertEquals(main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

        clickRow(main, 0);
        shadowOf(main).clickMenuItem(R.id.disableAll);
        confirm();
        assertEquals(main.getString(R.string.services_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new TemplateDAO(main).getEnabledTemplatesCount());

        // Refresh rereads the installed packages: the removed Maps drops out and News appears.
        // shown is the adapter from before the refresh and is expected to hold the two new rows,
        // so refresh refills that adapter rather than swapping it as search does.
        shadowOf(main.getPackageManager()).deletePackage("com.example.maps");
        Start.installApp("com.example.news", "News");
        ListAdapter shown = ((ListView) main.findViewById(R.id.lTemplates)).getAdapter();
        shadowOf(main).clickMenuItem(R.id.refresh);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Mail", "News"), names(main));
        assertEquals(2, shown.getCount());
    }

    @Test
    public void menuLinksSettingsAndConsentItem() throws Exception {
        MainActivity main = main();
        String[] links = {"https://blog.example/p/privacy-policy-general.html", "market://details?id=com.belrorio.notificationreader",
                "https://play.google.com/store/apps/dev?id=0000000000000000000"};
        // Each menu item opens a view intent whose data is the entry of links at the same index.
        int[] items = {R.id.privacyPolicy, R.id.rate, R.id.moreApps};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(links[i], shadowOf(main).getNextStartedActivity().getDataString());
        }
        shadowOf(main).clickMenuItem(R.id.share);
        // Share and email go through a chooser, so the real intent is read from EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        shadowOf(main).clickMenuItem(R.id.emailSupport);
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Notification Reader (1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(main).clickMenuItem(R.id.notificationListenerSettings);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main).clickMenuItem(R.id.ttsSettings);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

        // With no active network, every link item shows not_online instead of starting an
        // activity.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int item : items) {
            shadowOf(main).clickMenuItem(item);
            assertEquals(main.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        }

        Toolbar toolbar = main.findViewById(R.id.tTopBar);
        // The consent item is visible by default. It hides once is_eea_or_unknown is false and the
        // menu is rebuilt.
        assertTrue(toolbar.getMenu().findItem(R.id.changeConsent).isVisible());
        Globals.savePreferences("is_eea_or_unknown", false, "preferences", main);
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertFalse(toolbar.getMenu().findItem(R.id.changeConsent).isVisible());
    }
}
