/*
 * Answers package questions through the given PackageManager: whether a package is installed, and
 * how many applications are installed, optionally counting only those that have a launch intent.
 */
package com.belrorio.notificationreader.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppHelper {

    /**
     * getPackageInfo is used only as a probe; its NameNotFoundException is the not-installed
     * signal, and other exceptions still propagate.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param packageManager      Package Manager.
     * @param launchablePackagesOnly Whether including only launchable packages.
     * @return Number of installed packages, or of launchable ones only
     */
    public static int getInstalledPackagesCount(PackageManager packageManager, boolean launchablePackagesOnly) {
        int count = 0;
        // Any failure while listing or probing is printed and the count reached so far is
        // returned, which is 0 if the listing itself failed.
        try {
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
            if (launchablePackagesOnly) {
                for (ApplicationInfo packageInfo : packages) {
                    if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                        count++;
                    }
                }
            } else {
                count = packages.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * excludeOwn subtracts exactly one without checking which packages were counted, e.g. 42
     * counted gives 41.
     */
    public static int getInstalledPackagesCount(PackageManager packageManager, boolean launchablePackagesOnly,
                                                boolean excludeOwn) {
        int count = getInstalledPackagesCount(packageManager, launchablePackagesOnly);
        if (excludeOwn) {
            count--;
        }
        return count;
    }
}
