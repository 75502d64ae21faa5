/*
 * Passes debug and error messages, with the caller's tag and any throwable, straight to Android's
 * Log.
 */
package com.miui.zeus.logger;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
