/*
 * Robolectric check that the help menu item of MainActivity starts the help screen with its title
 * and text, and that each of its two buttons starts a view intent for its link.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpOpenedFromTheMenuShowsTheHelpAndOpensItsLinks() throws Exception {
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();

        shadowOf(main).clickMenuItem(R.id.help);
        // The intent MainActivity started is launched by hand, since Robolectric records started
        // activities without creating them.
        Activity help = Start.open(shadowOf(main).getNextStartedActivity());

        assertEquals("Notification Reader", ((TextView) help.findViewById(R.id.tHelpTitle)).getText().toString());
        assertEquals(help.getString(R.string.app_help_info), ((TextView) help.findViewById(R.id.tHelpDetail)).getText().toString());
        help.findViewById(R.id.bTroubleshooting).performClick();
        Intent troubleshooting = shadowOf(help).getNextStartedActivity();
        // Both buttons go through the same onClick, so the second check proves the id test picks
        // the other link.
        assertEquals(Intent.ACTION_VIEW, troubleshooting.getAction());
        assertEquals("https://blog.example/p/troubleshooting-general.html", troubleshooting.getDataString());
        help.findViewById(R.id.bTutorials).performClick();
        assertEquals("https://youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID", shadowOf(help).getNextStartedActivity().getDataString());
    }
}
