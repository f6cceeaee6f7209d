// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. It keeps the activity
// that Unity runs in and prints and keeps every message the program sends to Unity.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "object.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        // Only records and prints the message; unlike in Unity, no engine object receives it.
        String line = object + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("Unity: " + line);
    }
}
