package com.renratia.licensing;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.renratia.utils.ResourceUtil;

/**
 * Downloads the APK expansion file; the base service asks the app for its licence key.
 */
public class RenraTiaDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        // Null when the app has no string resource by that name.
        return ResourceUtil.getResourceString(this, "google_play_license_key");
    }
}
