/*
 * Stand-in for the APK expansion downloader library (not served by any registry here).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {

    /** @return main.&lt;versionCode&gt;.&lt;package&gt;.obb, or patch.… for a patch file */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** @return the app's string resource "state_…" that tells the state, or "state_unknown" */
    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        String name;
        switch (state) {
            case IDownloaderClient.STATE_IDLE: name = "state_idle"; break;
            case IDownloaderClient.STATE_FETCHING_URL: name = "state_fetching_url"; break;
            case IDownloaderClient.STATE_CONNECTING: name = "state_connecting"; break;
            case IDownloaderClient.STATE_DOWNLOADING: name = "state_downloading"; break;
            case IDownloaderClient.STATE_COMPLETED: name = "state_completed"; break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: name = "state_paused_by_request"; break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                name = "state_paused_wifi_disabled_need_cellular_permission"; break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: name = "state_paused_need_cellular_permission"; break;
            case IDownloaderClient.STATE_PAUSED_ROAMING: name = "state_paused_roaming"; break;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: name = "state_paused_sdcard_unavailable"; break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: name = "state_failed_unlicensed"; break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: name = "state_failed_fetching_url"; break;
            case IDownloaderClient.STATE_FAILED_CANCELED: name = "state_failed_cancelled"; break;
            case IDownloaderClient.STATE_FAILED: name = "state_failed"; break;
            default: name = "state_unknown";
        }
        // getIdentifier gives 0 when the app has no such string; the real library returns its own
        // built-in resource ids.
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
