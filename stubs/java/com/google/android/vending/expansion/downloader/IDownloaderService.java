/*
 * Stand-in for the APK expansion downloader library (not served by any registry here).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Tells the service where to send states and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
