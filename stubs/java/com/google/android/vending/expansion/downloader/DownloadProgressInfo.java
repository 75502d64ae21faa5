/*
 * Stand-in for the APK expansion downloader library (not served by any registry here).
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /**
     * The real class also has mTimeRemaining and mCurrentSpeed.
     */
    public long mOverallTotal;
    public long mOverallProgress;
}
