/*
 * Plain stand-in for Fabric (the crash reporting service's SDK, not served here): it reports
 * nothing and only logs that it was started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * This only logs; the real with() starts the given kits.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
