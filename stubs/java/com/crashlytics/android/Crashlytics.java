// Stand-in for Crashlytics (com.crashlytics.android): reports go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    /**
     * Logs only; real Crashlytics records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }
}
