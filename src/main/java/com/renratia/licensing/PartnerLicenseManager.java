package com.renratia.licensing;

import android.app.Activity;

/**
 * A partner's licence check. The partner supplies the class, named in the application meta-data
 * "com.renratia.licensing.classname"; it needs a public no-argument constructor.
 */
public interface PartnerLicenseManager {
    /**
     * Starts the check for the activity. The listener is told when the user may play.
     */
    void onCreate(Activity activity, PartnerLicenseListener listener);

    void onDestroy(Activity activity);
}
