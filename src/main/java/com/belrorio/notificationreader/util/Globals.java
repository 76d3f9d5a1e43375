/*
 * Collects static helpers used across the app. They cover SharedPreferences save and load
 * wrappers, emptiness checks, intent launchers for services, activities, broadcasts and share or
 * email choosers, and a few system queries: connectivity, running service, keyboard and
 * notification policy access. Many helpers catch exceptions and fall back to false, an empty
 * string or no action instead of throwing. The preference helpers open the file by name in
 * MODE_PRIVATE on every call and write with the synchronous commit. isPremiumUser and
 * isRequestLocationInEeaOrUnknown are built on loadBooleanPreferences.
 */
package com.belrorio.notificationreader.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrorio.notificationreader.NotificationService;
import com.belrorio.notificationreader.R;

import java.util.ArrayList;
import java.util.List;

public class Globals {

    /**
     * Premium state is the boolean stored under the premium SKU id in the in-app file. A missing
     * key gives false, and so does a value of another type, because getBoolean then throws and the
     * exception is caught.
     */
    public static boolean isPremiumUser(Context context) {
        boolean isPremiumUser = false;
        try {
            isPremiumUser = loadBooleanPreferences(Constants.ITEM_SKU_PREMIUM, Constants.INAPP_XML_FILENAME,
                    context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPremiumUser;
    }

    /**
     * The default is true, so with nothing stored or on a read error the user is treated as in the
     * EEA or of unknown location.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        boolean isRequestLocationInEeaOrUnknown = true;
        try {
            isRequestLocationInEeaOrUnknown = loadBooleanPreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY,
                    Constants.GENERAL_XML_FILENAME, context, isRequestLocationInEeaOrUnknown);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRequestLocationInEeaOrUnknown;
    }

    /**
     * Valid means non-null and non-empty, and the array, String and list overloads below apply the
     * same rule.
     */
    public static boolean isValidValue(CharSequence value) {
        boolean isValid = true;
        try {
            if (value == null || value.length() == 0) {
                isValid = false;
            }
        } catch (Exception ignored) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * A non-empty array counts as valid even when its elements are null or empty.
     */
    public static boolean isValidValue(CharSequence[] value) {
        boolean isValid = true;
        try {
            if (value == null || value.length == 0) {
                isValid = false;
            }
        } catch (Exception ignored) {
            isValid = false;
        }
        return isValid;
    }

    public static boolean isValidValue(String value) {
        boolean isValid = true;
        try {
            if (value == null || value.length() == 0) {
                isValid = false;
            }
        } catch (Exception ignored) {
            isValid = false;
        }
        return isValid;
    }

    public static boolean isValidValue(String[] value) {
        boolean isValid = true;
        try {
            if (value == null || value.length == 0) {
                isValid = false;
            }
        } catch (Exception ignored) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * An ArrayList argument binds to this more specific overload rather than the List one, with
     * the same result.
     */
    public static boolean isValidValue(ArrayList<?> value) {
        boolean isValid = true;
        try {
            if (value == null || value.size() <= 0) {
                isValid = false;
            }
        } catch (Exception ignored) {
            isValid = false;
        }
        return isValid;
    }

    public static boolean isValidValue(List<?> value) {
        boolean isValid = true;
        try {
            if (value == null || value.size() <= 0) {
                isValid = false;
            }
        } catch (Exception ignored) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * A bad resource id or a null context yields an empty string instead of an exception.
     */
    public static String getStringFromResources(int stringId, Context context) {
        String outputString = "";
        try {
            outputString = context.getResources().getString(stringId);
        } catch (Exception ignored) {}
        return outputString;
    }

    /**
     * Only null is skipped; an empty message is still shown as a toast.
     */
    public static void showToastMessage(String message, Context context) {
        if (message == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A network that is still connecting counts as connected, while no active network or any error
     * gives false.
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null) {
                isConnected = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        } catch (Exception ignored) {
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * The current value is read first, with keepBackup as the default when the key is absent, so
     * that a throwing write can be followed by a recursive call that writes the old value back. An
     * empty or missing backup is not restored. The result is false whenever the first attempt
     * threw, even if the restore worked.
     */
    public static boolean savePreferences(String xmlKey, String xmlValue, String xmlFileName, Context context,
                                          String keepBackup) {
        boolean isSuccessful = true;
        String backup = "";
        try {
            backup = loadStringPreferences(xmlKey, xmlFileName, context, keepBackup);
            SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(xmlKey, xmlValue);
            editor.commit();
        } catch (Exception e) {
            isSuccessful = false;
            e.printStackTrace();
            if (isValidValue(backup)) {
                savePreferences(xmlKey, backup, xmlFileName, context, keepBackup);
            }
        }
        return isSuccessful;
    }

    /**
     * Removing the key, rather than storing a blank, makes the next load return the caller's
     * default.
     */
    public static void cancelPreferences(String xmlKey, String xmlFileName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(xmlKey);
        editor.commit();
    }

    /**
     * Each typed overload writes with its putX call and must be read back with the matching
     * loadXPreferences, because SharedPreferences throws ClassCastException when a key is read as
     * a different type.
     */
    public static void savePreferences(String xmlKey, int xmlValue, String xmlFileName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(xmlKey, xmlValue);
        editor.commit();
    }

    public static void savePreferences(String xmlKey, long xmlValue, String xmlFileName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(xmlKey, xmlValue);
        editor.commit();
    }

    public static void savePreferences(String xmlKey, float xmlValue, String xmlFileName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(xmlKey, xmlValue);
        editor.commit();
    }

    public static void savePreferences(String xmlKey, boolean xmlValue, String xmlFileName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(xmlKey, xmlValue);
        editor.commit();
    }

    /**
     * Opens the file and commits an empty edit before reading, and defValue is returned when the
     * key is absent.
     */
    public static String loadStringPreferences(String xmlKey, String xmlFileName, Context context, String defValue) {
        SharedPreferences preferences = null;
        try {
            preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preferences.getString(xmlKey, defValue);
    }

    public static int loadIntPreferences(String xmlKey, String xmlFileName, Context context, int defValue) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        return preferences.getInt(xmlKey, defValue);
    }

    public static long loadLongPreferences(String xmlKey, String xmlFileName, Context context, long defValue) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        return preferences.getLong(xmlKey, defValue);
    }

    public static float loadFloatPreferences(String xmlKey, String xmlFileName, Context context, float defValue) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        return preferences.getFloat(xmlKey, defValue);
    }

    public static boolean loadBooleanPreferences(String xmlKey, String xmlFileName, Context context,
                                                 boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences(xmlFileName, Context.MODE_PRIVATE);
        return preferences.getBoolean(xmlKey, defValue);
    }

    /**
     * Extras are copied only when non-null, flags are added to the intent's existing ones, and any
     * failure to start is silently ignored.
     */
    public static void startGenericService(Context context, Bundle intentExtras, int intentFlags,
                                           Class<?> service) {
        try {
            Intent intent = new Intent(context, service);
            if (intentExtras != null) {
                intent.putExtras(intentExtras);
            }
            intent.addFlags(intentFlags);
            context.startService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Same as startGenericService, except ContextCompat.startForegroundService is used, which on
     * API 26 and later requires the started service to call startForeground promptly.
     */
    public static void startGenericForegroundService(Context context, Bundle intentExtras, int intentFlags,
                                                     Class<?> service) {
        try {
            Intent intent = new Intent(context, service);
            if (intentExtras != null) {
                intent.putExtras(intentExtras);
            }
            intent.addFlags(intentFlags);
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ignored) {}
    }

    /**
     * The service is addressed by explicit package and class name strings, so no Class reference
     * is needed; failures are ignored.
     */
    public static void stopGenericService(Context context, String packageName, String className) {
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            context.stopService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * This is an implicit intent by action. setFlags replaces all flags here, unlike the
     * class-based overload, which adds them. A missing handler is only printed.
     */
    public static void startGenericActivity(Context context, String action, Bundle intentExtras, int intentFlags) {
        try {
            Intent intent = new Intent(action);
            if (intentExtras != null) {
                intent.putExtras(intentExtras);
            }
            intent.setFlags(intentFlags);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startGenericActivity(Context context, Bundle intentExtras, int intentFlags, Class<?> receiver) {
        try {
            Intent intent = new Intent(context, receiver);
            if (intentExtras != null) {
                intent.putExtras(intentExtras);
            }
            intent.addFlags(intentFlags);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the activity, then starts the named component with the given extras and flags. It
     * returns false without doing anything when isFinish is false, and also returns false when
     * either step throws.
     */
    public static boolean refreshActivity(Activity activity, String packageName, String className, boolean isFinish,
                                          Bundle intentExtras, int intentFlags) {
        boolean isSuccessful = true;
        if (isFinish) {
            try {
                activity.finish();

                Intent intent = new Intent();
                intent.setClassName(packageName, className);
                if (intentExtras != null) {
                    intent.putExtras(intentExtras);
                }
                intent.setFlags(intentFlags);
                activity.startActivity(intent);
            } catch (Exception e) {
                isSuccessful = false;
            }
        } else {
            isSuccessful = false;
        }
        return isSuccessful;
    }

    /**
     * Same flow as the name-based overload, but the target is the receiver class resolved against
     * the given context.
     */
    public static boolean refreshActivity(Activity activity, boolean isFinish,
                                          Bundle intentExtras, int intentFlags, Context context, Class<?> receiver) {
        boolean isSuccessful = true;
        if (isFinish) {
            try {
                activity.finish();

                Intent intent = new Intent(context, receiver);
                if (intentExtras != null) {
                    intent.putExtras(intentExtras);
                }
                intent.setFlags(intentFlags);
                activity.startActivity(intent);
            } catch (Exception e) {
                isSuccessful = false;
            }
        } else {
            isSuccessful = false;
        }
        return isSuccessful;
    }

    /**
     * The broadcast carries only an action and optional extras, with no package or component set;
     * any error is ignored.
     */
    public static void sendGenericBroadcast(Context context, String action, Bundle intentExtras) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            if (intentExtras != null) {
                intent.putExtras(intentExtras);
            }
            context.sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    public static void closeGenericActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens url with the given action; if no app can handle it, the no_app_available toast is
     * shown instead.
     */
    public static void startExternalActivity(String url, String action, Activity activity) {
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            showToastMessage(getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    /**
     * Shares url as plain text through a chooser titled Share via, with the same no-app fallback
     * toast.
     */
    public static void startExternalActivity(String url, Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        } catch (Exception e) {
            showToastMessage(getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    /**
     * Builds a SENDTO intent with recipients, subject and body in a chooser titled by
     * R.string.send_email. setData after setType clears the type, so matching relies on the mailto
     * scheme.
     */
    public static void startEmailActivity(Activity activity, String[] receiver, String subject, String message) {
        String chooserMessage = "";
        try {
            Resources resources = activity.getResources();
            chooserMessage = resources.getString(R.string.send_email);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, receiver);
            activity.startActivity(Intent.createChooser(intent, chooserMessage));
        } catch (Exception e) {
            showToastMessage(getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    /**
     * The version name is appended in parentheses when it can be read, e.g. version 2.1 gives the
     * app name followed by (2.1); otherwise the bare app name is returned.
     */
    public static String getSupportEmailSubject(Context context) {
        String supportEmailSubject = context.getResources().getString(R.string.app_name);
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isValidValue(versionName)) {
            supportEmailSubject += " (" + versionName + ")";
        }
        return supportEmailSubject;
    }

    /**
     * Passing Integer.MAX_VALUE asks for every running service the platform reports; a match is by
     * NotificationService's fully qualified class name.
     */
    public static boolean isNLServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo :
                activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins items with the separator between them, e.g. [a, b, c] with ", " gives "a, b, c". A
     * null item appears as the text null, and a null array gives an empty string because the
     * exception is caught after the builder exists.
     */
    public static String getTextFromArray(CharSequence[] list, String separator) {
        StringBuilder output = null;
        try {
            output = new StringBuilder();
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    output.append(separator).append(list[i]);
                } else {
                    output.append(list[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output.toString();
    }

    /**
     * The keyboard is hidden through the focused view's window token, so a null view does nothing.
     */
    public static void hideKeyboard(Activity activity, View currentFocus) {
        try {
            if (currentFocus == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        try {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23 there is no notification policy access to grant, so the result is true; from
     * API 23 it depends on whether Do Not Disturb policy access was granted.
     */
    public static boolean checkNotificationPolicyAccess(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                notificationManager.isNotificationPolicyAccessGranted();
    }
}
