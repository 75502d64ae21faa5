/*
 * One anonymous listener per activity keeps the resume time and, on pause, hands the elapsed
 * milliseconds to Tracker, which caches them until they are sent.
 */
package com.renratia.tracking;

import android.os.SystemClock;

import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.plugin.Tracker;

/**
 * Times each play session from resume to pause and hands it to the Tracker.
 */
public class AnalyticsSessionTracker {

    public static void init(SessionTrackedActivity activity) {
        activity.addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener() {
            // A value of -1 means no session is open, so a pause without a resume records nothing,
            // and a second pause does not report again.
            private long sessionStart = -1;

            @Override
            public void onActivityResume() {
                sessionStart = SystemClock.elapsedRealtime();
            }

            @Override
            public void onActivityPause() {
                if (sessionStart >= 0) {
                    Tracker.trackSession(SystemClock.elapsedRealtime() - sessionStart);
                    sessionStart = -1;
                }
            }

            @Override
            public void onActivityDestroy() {
            }
        });
    }
}
