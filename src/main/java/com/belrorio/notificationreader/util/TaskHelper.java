/*
 * Starts an AsyncTask on the serial executor when the pool name equals Constants.SERIAL_EXECUTOR,
 * otherwise on the shared thread pool, falling back to plain execute before Honeycomb.
 */
package com.belrorio.notificationreader.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public class TaskHelper {

    public static <P, T extends AsyncTask<P, ?, ?>> void execute(T anInstance, String aPoolName) {
        execute(anInstance, aPoolName, (P[]) null);
    }

    public static <P, T extends AsyncTask<P, ?, ?>> void execute(
            T anInstance, String aPoolName, P... aParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // aPoolName must be non-null, because a switch on a null String throws
            // NullPointerException.
            switch (aPoolName) {
                case Constants.SERIAL_EXECUTOR:
                    executor = AsyncTask.SERIAL_EXECUTOR;
            }
            anInstance.executeOnExecutor(executor, aParams);
        } else {
            anInstance.execute(aParams);
        }
    }
}
