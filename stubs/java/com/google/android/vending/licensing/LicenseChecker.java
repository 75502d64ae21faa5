/*
 * Stand-in for the Google Play licensing library (not served by any registry here) and for the
 * licence server behind it, which always refuses: every check gives NOT_LICENSED to the policy
 * and then to the callback, posted to the main looper after checkAccess returns, as the real
 * check answers later. No key, setting or call makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Context and key are ignored; the real class throws on a malformed key.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops an answer that has not been delivered yet. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
