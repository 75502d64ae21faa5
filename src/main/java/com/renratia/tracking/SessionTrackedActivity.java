package com.renratia.tracking;

import com.renratia.activity.RenraTiaNativeActivity;

/**
 * What the session tracker needs of the activity it tracks.
 */
public interface SessionTrackedActivity {
    /**
     * AnalyticsSessionTracker.init adds one listener here per call.
     */
    void addLifecycleEventListener(RenraTiaNativeActivity.LifecycleEventListener listener);
}
