package com.miui.zeus.utils;

public final class TimeUtils {
    public static final long ONE_SECOND = 1000L;
    public static final long ONE_DAY = ONE_SECOND * 60 * 60 * 24;

    private TimeUtils() {
    }

    /**
     * Whether more than duration ms have passed from time to now, both in wall-clock ms.
     */
    public static boolean isExpired(long time, long duration) {
        // Exactly duration ms passed is not yet expired. Changing the wall clock changes the
        // result.
        return System.currentTimeMillis() - time > duration;
    }
}
