package com.miui.zeus.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Holds the application context and the one background handler thread of the library. The caller
 * passes the context once, through init, before using the library.
 */
public final class AppUtils {
    /**
     * Volatile so a context set on one thread is seen by the others.
     */
    private static volatile Context sContext;
    private static Handler sBackgroundHandler;

    private AppUtils() {
    }

    public static void init(Context context) {
        // Only the application context is kept, so this static field holds no activity.
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    /**
     * Started on the first call and never quit. Synchronized so only one thread is ever created.
     */
    public static synchronized Handler getBackgroundHandler() {
        if (sBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("zeus-background");
            thread.start();
            sBackgroundHandler = new Handler(thread.getLooper());
        }
        return sBackgroundHandler;
    }
}
