/*
 * Stand-in for a partner's licence check (a partner supplies the real one). It always refuses:
 * it never reports OK. The shipped manifest does not name it; a test or try points the
 * application meta-data "com.renratia.licensing.classname" at it.
 */
package com.renratia.partner;

import android.app.Activity;
import android.util.Log;

import com.renratia.licensing.PartnerLicenseListener;
import com.renratia.licensing.PartnerLicenseManager;

public class RefusingPartnerLicenseManager implements PartnerLicenseManager {
    private static final String TAG = "PartnerLicense";

    @Override
    public void onCreate(Activity activity, PartnerLicenseListener listener) {
        Log.i(TAG, "licence check refused for " + activity.getClass().getName());
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.i(TAG, "check ended for " + activity.getClass().getName());
    }
}
