package com.renratia.plugin;

import com.renratia.utils.UnityMessenger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps tracked data until sendCachedData hands it to Unity.
 */
public class Tracker {
    private static final String GAME_OBJECT = "Tracker";
    private static final String SESSION_METHOD = "OnSessionTracked";
    /**
     * Guarded by the class lock that both static synchronized methods take.
     */
    private static final List<String> cachedSessions = new ArrayList<String>();

    /** Caches a finished play session's length in milliseconds. */
    public static synchronized void trackSession(long durationMillis) {
        cachedSessions.add(Long.toString(durationMillis));
    }

    public static synchronized void sendCachedData() {
        // Sent in the order tracked, then all are dropped together.
        for (String session : cachedSessions) {
            UnityMessenger.sendMessage(GAME_OBJECT, SESSION_METHOD, session);
        }
        cachedSessions.clear();
    }
}
