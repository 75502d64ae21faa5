/*
 * Sends messages to Android's Log at debug, warning or error level, but only while one static flag
 * is on. The flag starts off; enableDebugging turns it on and writes one info line, and
 * disableDebugging turns it off again. logMemory reports native heap and global allocation
 * counters from android.os.Debug through the same debug channel.
 */
package com.renratia;

import android.os.Debug;
import android.util.Log;

public class Logging
{
    /**
     * A single process-wide switch shared by every caller; it is off until enableDebugging is
     * called.
     */
    private static boolean isDebug = false;

    /**
     * If enabled, logs for debug purposes will be output. Disabled by default.
     */
    public static void enableDebugging()
    {
        // This line is written through Log directly, so it appears even though the flag is still
        // false at that moment.
        Log.i(Logging.class.getSimpleName(), "Logging enabled");
        Logging.isDebug = true;
    }

    /**
     * If disabled, logs for debug purposes will not be output.
     */
    public static void disableDebugging()
    {
        Logging.isDebug = false;
    }

    /**
     * If debugging is enabled, logs for debug purposes will be output.
     * @return true if debugging is enabled.
     */
    public static boolean isDebuggingEnabled()
    {
        return Logging.isDebug;
    }

    public static void log(String TAG, String msg)
    {
        if (Logging.isDebug)
        {
            Log.d(TAG, msg);
        }
    }

    public static void logWarning(String TAG, String msg)
    {
        if (Logging.isDebug)
        {
            Log.w(TAG, msg);
        }
    }

    public static void logError(String TAG, String msg)
    {
        // Delegates with a null throwable, so the shorter form of Log.e is used.
        logError(TAG, msg, null);
    }

    public static void logError(String TAG, String msg, Throwable throwable)
    {
        if (Logging.isDebug)
        {
            // Picks the Log.e overload with no throwable when none is given, so no stack trace is
            // printed.
            if (throwable == null)
            {
                Log.e(TAG, msg);
            }
            else
            {
                Log.e(TAG, msg, throwable);
            }
        }
    }

    public static void logErrorWithException(String TAG, String msg, Throwable throwable)
    {
        if (Logging.isDebug)
        {
            // Unlike logError, this passes the throwable straight to Log.e, even when it is null.
            Log.e(TAG, msg, throwable);
        }
    }

    public static void logMemory(String TAG)
    {
        // The message is formatted and all seven counters are read before log checks the flag, so
        // this work is done even while debugging is off.
        Logging.log(TAG, String.format("Native heap size: %s, native heap free size: %s, native heap allocated size: %s, global alloc count: %s, global alloc size: %s, global freed count: %s, global freed size: %s", Debug.getNativeHeapSize(), Debug.getNativeHeapFreeSize(), Debug.getNativeHeapAllocatedSize(), Debug.getGlobalAllocCount(), Debug.getGlobalAllocSize(), Debug.getGlobalFreedCount(), Debug.getGlobalFreedSize()));
    }
}
