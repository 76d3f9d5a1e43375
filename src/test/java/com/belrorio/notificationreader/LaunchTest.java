/*
 * Robolectric checks of what the launch shows: WelcomeActivity asking for notification access when
 * it is missing, otherwise MainActivity with the installed apps or an empty view, and a welcome
 * screen that follows the access state when it changes later. Apps, templates and access are set
 * up through Start before each launch.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.notificationreader.dao.TemplateDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the view's background is a plain color; any other drawable makes the cast fail the
     * test.
     */
    private static int color(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void launchWithoutAccessAsksForNotificationAccess() throws Exception {
        Activity welcome = Start.launch();

        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(welcome.getString(R.string.enable_permission), text(welcome, R.id.tWelcomeTitle));
        assertEquals(welcome.getColor(R.color.blue_500), color(welcome, R.id.vWelcome));
        assertTrue(text(welcome, R.id.tWelcomeMessage).startsWith("Notification Reader needs"));
        welcome.findViewById(R.id.vWelcomeAction).performClick();
        // The action button opens the system's notification listener settings, where access is
        // granted.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(welcome).getNextStartedActivity().getAction());
        welcome.findViewById(R.id.vHelp).performClick();
        Intent help = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().contains("troubleshooting"));
    }

    @Test
    public void launchWithAccessListsInstalledAppsEnabledFirstThenByName() throws Exception {
        Start.installApp("com.example.messages", "Messages");
        Start.installApp("com.example.calendar", "calendar");
        Start.installApp("com.example.mail", "Mail");
        // Only Mail gets a stored template, and it is the only row expected with the check icon.
        new TemplateDAO(RuntimeEnvironment.getApplication()).createTemplate("com.example.mail", 1, 0, 0, "Mail");
        Start.grantNotificationAccess(true);

        Activity main = Start.launch();

        assertTrue(main instanceof MainActivity);
        ListView list = main.findViewById(R.id.lTemplates);
        assertEquals(3, list.getAdapter().getCount());
        // The expected order puts enabled Mail first, then calendar before Messages: sorting
        // ignores case, since plain character order would put capital M ahead of c.
        String[] names = {"Mail", "calendar", "Messages"};
        int[] icons = {R.mipmap.ic_check_black_18dp, R.mipmap.ic_add_circle_black_18dp, R.mipmap.ic_add_circle_black_18dp};
        for (int i = 0; i < names.length; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            // Each package name is com.example. plus the lowercased name, matching the installApp
            // calls.
            assertEquals("com.example." + names[i].toLowerCase(), ((TextView) row.findViewById(R.id.packageName)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void launchWithAccessAndNoAppsShowsTheEmptyView() throws Exception {
        Start.grantNotificationAccess(true);

        Activity main = Start.launch();

        // With no apps installed the list is hidden and its empty view shown.
        assertTrue(main.findViewById(R.id.lEmptyListTemplates).isShown());
        assertTrue(!main.findViewById(R.id.lTemplates).isShown());
    }

    @Test
    public void welcomeScreenFollowsTheAccessState() throws Exception {
        Start.installApp("com.example.mail", "Mail");
        Start.grantNotificationAccess(true);
        Start.launch();
        // Access lost after the list was loaded: back in the app, the problem is named.
        Start.grantNotificationAccess(false);
        // A fresh MainActivity rechecks access on start and sends the user to the welcome screen
        // with WELCOME_CONTEXT set to MAIN.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toWelcome = shadowOf(main).getNextStartedActivity();
        assertEquals("MAIN", toWelcome.getStringExtra("WELCOME_CONTEXT"));
        Activity welcome = Start.open(toWelcome);
        assertEquals(welcome.getString(R.string.problem_detected), text(welcome, R.id.tWelcomeTitle));

        // The same intent opened again after access returns shows the green success state instead
        // of the problem.
        Start.grantNotificationAccess(true);
        welcome = Start.open(toWelcome);
        assertEquals(welcome.getColor(R.color.green_500), color(welcome, R.id.vWelcome));
        assertEquals(welcome.getString(R.string.notification_access_permission_enabled_title), text(welcome, R.id.tWelcomeTitle));
        welcome.findViewById(R.id.vWelcomeAction).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Continuing returns to MainActivity and closes the welcome screen so it is not left
        // behind it.
        assertTrue(welcome.isFinishing());
    }
}
