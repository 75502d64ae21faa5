/*
 * Guards blocking calls: checkNotMainThread throws IllegalStateException on the main looper's
 * thread and returns quietly on any other.
 */
package com.miui.zeus.utils.common;

import android.os.Looper;

public final class ThreadAssert {

    private ThreadAssert() {
    }

    public static void checkNotMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("This must not be called on the main thread.");
        }
    }
}
