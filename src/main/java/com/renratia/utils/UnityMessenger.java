package com.renratia.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the game's scripts in Unity.
 */
public class UnityMessenger {
    public static void sendMessage(String gameObject, String method, String message) {
        // Unity calls the named method on the named GameObject, passing the message as its one
        // string argument.
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
