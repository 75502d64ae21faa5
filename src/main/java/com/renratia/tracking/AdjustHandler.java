/*
 * Receives Adjust's attribution updates and writes the string form of each one to the app log,
 * tagged with this class's simple name.
 */
package com.renratia.tracking;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.renratia.Logging;

/**
 * Logs each new attribution that Adjust reports.
 */
public class AdjustHandler implements OnAttributionChangedListener {
    private static final String TAG = AdjustHandler.class.getSimpleName();

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        Logging.log(TAG, "Attribution changed: " + attribution);
    }
}
