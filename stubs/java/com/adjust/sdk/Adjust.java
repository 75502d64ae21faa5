/*
 * Plain stand-in for the Adjust SDK (an ad-attribution service, not served here). It reaches no
 * server: it only records that it was started and logs the session calls.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started in " + adjustConfig.environment + " for app token " + adjustConfig.appToken);
    }

    public static boolean isEnabled() {
        return config != null;
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
