/*
 * Displays a help title and text passed in the starting intent's extras, and opens one of two
 * links in an outside viewer, chosen by the button pressed. onCreate reads the extras once and
 * onClick uses the links it kept.
 */
package com.belrorio.notificationreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrorio.notificationreader.util.Globals;

/**
 * Shows the help title and text that MainActivity hands on, with buttons that open the
 * troubleshooting page and the tutorials playlist.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "HelpActivity";

    private String troubleshootingLink;
    private String tutorialsPlaylistLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Bundle bundle = getIntent().getExtras();
        // Without extras the texts stay as laid out and both links stay null, yet both buttons are
        // still wired.
        if (bundle != null) {
            ((TextView) findViewById(R.id.tHelpTitle)).setText(bundle.getString("HELP_TITLE"));
            ((TextView) findViewById(R.id.tHelpDetail)).setText(bundle.getString("HELP_DETAIL"));
            troubleshootingLink = bundle.getString("HELP_TROUBLESHOOTING_LINK");
            tutorialsPlaylistLink = bundle.getString("HELP_TUTORIALS_PLAYLIST_LINK");
        }
        findViewById(R.id.bTroubleshooting).setOnClickListener(this);
        findViewById(R.id.bTutorials).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in onCreate reach this listener, so any id other than
        // troubleshooting means tutorials.
        String url = v.getId() == R.id.bTroubleshooting ? troubleshootingLink : tutorialsPlaylistLink;
        Globals.startExternalActivity(url, Intent.ACTION_VIEW, this);
    }
}
