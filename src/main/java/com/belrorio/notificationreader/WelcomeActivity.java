/*
 * Shows whether the app's notification listener is running and sends the user either to the system
 * notification access settings or on to MainActivity. onCreate binds the views once and reads the
 * launch context from the intent extras. onResume calls refreshViews, which asks
 * Globals.isNLServiceRunning, repaints every view and sets actionNotificationListenerSettings.
 * onClick reads that flag, so the action button always does what the state painted at the last
 * resume says. Because the check repeats on each resume, returning from the settings screen after
 * granting access turns the screen green without restarting the activity.
 */
package com.belrorio.notificationreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationreader.util.Globals;

public class WelcomeActivity extends Activity implements View.OnClickListener, ActivityDynamics {

    /**
     * LOG
     */
    public static final String TAG                  = "WelcomeActivity";

    /**
     * Extra value that selects the enable_permission title; any other value, or no extra at all,
     * gets the problem_detected title.
     */
    public static final String WELCOME_CONTEXT      = "WELCOME";
    public static final String MAIN_CONTEXT         = "MAIN";

    /**
     * VARS
     */
    private Activity activity;

    /**
     * Cached in onCreate and used by refreshViews, so it must be set before the first onResume.
     */
    Resources res;

    /**
     * Set by refreshViews: true while the listener is not running, so a tap on the action view
     * opens the system settings; false once it runs, so the tap opens MainActivity.
     */
    private boolean actionNotificationListenerSettings = false;

    /**
     * CONTEXT
     */
    String welcomeContext = MAIN_CONTEXT;


    /**
     * VIEWS
     */
    View vWelcome, vWelcomeAction, vHelp;
    TextView tWelcomeTitle, tWelcomeMessage, tWelcomeSuggestion, tWelcomeAction;
    ImageView iWelcomeIndicator, iWelcomeActionIndicator;

    /**
     * CALLBACKS
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Kept for the Globals helpers, which take the activity as an argument.
        activity = this;

        res = getResources();

        // Views must be bound here because onResume, which always follows onCreate, writes to all
        // of them.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The extra is read under the literal key "WELCOME_CONTEXT", the constant's name
                // rather than its value "WELCOME", so callers must use that key; a missing key
                // falls back to MAIN_CONTEXT.
                this.welcomeContext = bundle.getString("WELCOME_CONTEXT", MAIN_CONTEXT);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener can be enabled or disabled while this screen is in the background, so the
        // state is re-checked on every return.
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.vWelcomeAction:
                if (actionNotificationListenerSettings) {
                    // Opens the system screen where the user grants notification listener access;
                    // on return, onResume re-evaluates the state.
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }
                else {
                    // finish() removes this screen, so Back from MainActivity does not land here
                    // again.
                    Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, MainActivity.class);
                    finish();
                }
                break;

            case R.id.vHelp:
                // ACTION_VIEW hands the help page to whatever external app handles it.
                Globals.startExternalActivity("https://app-help.example/p/troubleshooting-general.html", Intent.ACTION_VIEW, activity);
                break;

            default:
                break;
        }
    }

    /**
     * METHODS
     */
    private void initViews() {

        // Init welcome view
        vWelcome = findViewById(R.id.vWelcome);

        // Init welcome indicator
        iWelcomeIndicator = findViewById(R.id.iWelcomeIndicator);

        // Init welcome title
        tWelcomeTitle = findViewById(R.id.tWelcomeTitle);

        // Init welcome message
        tWelcomeMessage = findViewById(R.id.tWelcomeMessage);

        // Init welcome suggestion
        tWelcomeSuggestion = findViewById(R.id.tWelcomeSuggestion);

        // Init welcome action
        vWelcomeAction = findViewById(R.id.vWelcomeAction);
        // Both clickable views share this activity as listener; onClick tells them apart by view
        // id.
        vWelcomeAction.setOnClickListener(this);

        // Init welcome action indicator
        iWelcomeActionIndicator = findViewById(R.id.iWelcomeActionIndicator);

        // Init welcome action text
        tWelcomeAction = findViewById(R.id.tWelcomeAction);

        // Help
        vHelp = findViewById(R.id.vHelp);
        vHelp.setOnClickListener(this);
    }

    private void refreshViews() {
        if (Globals.isNLServiceRunning(activity)) {

            actionNotificationListenerSettings = false;

            vWelcome.setBackgroundColor(res.getColor(R.color.green_500));

            // Icons are resolved by name from the mipmap folder at runtime; getIdentifier yields 0
            // when the name is missing.
            iWelcomeIndicator.setImageResource(res.getIdentifier("ic_check_circle_white_48dp", "mipmap", this.getPackageName()));

            tWelcomeTitle.setText(res.getString(R.string.notification_access_permission_enabled_title));

            // String.replace substitutes every #APP_NAME# occurrence in the resource text with the
            // app_name string.
            tWelcomeMessage.setText(res.getString(R.string.notification_access_permission_enabled_message).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeSuggestion.setText(res.getString(R.string.notification_access_permission_enabled_action).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeAction.setText(res.getString(R.string.start_action));

            iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_arrow_forward_black_36dp", "mipmap", this.getPackageName()));

        }

        else {

            actionNotificationListenerSettings = true;

            vWelcome.setBackgroundColor(res.getColor(R.color.blue_500));

            iWelcomeIndicator.setImageResource(res.getIdentifier("ic_notifications_white_48dp", "mipmap", this.getPackageName()));

            // The title depends on how the screen was launched: a first-run WELCOME context asks
            // to enable the permission, while any other context reports a problem.
            if (welcomeContext.equals(WELCOME_CONTEXT)) tWelcomeTitle.setText(res.getString(R.string.enable_permission));
            else tWelcomeTitle.setText(res.getString(R.string.problem_detected));

            tWelcomeMessage.setText(res.getString(R.string.enable_notification_access_permission_message).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeSuggestion.setText(res.getString(R.string.enable_notification_access_permission_action).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeAction.setText(res.getString(R.string.enable_permission_action));

            iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_touch_app_black_36dp", "mipmap", this.getPackageName()));

        }
    }

    //Invoked from onDestroy()
    @Override
    public void releaseResources() {
    }

}
