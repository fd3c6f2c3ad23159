// Stand-in for the Unity engine's UnityPlayer: no engine runs here, so a message that the
// plug-in sends to Unity is written to the log under the tag "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    /** The running player activity, or null while none runs. */
    public static Activity currentActivity;

    /**
     * Throws while no player activity runs, as the engine can take no message then.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        if (currentActivity == null) {
            throw new IllegalStateException("Unity player is not running");
        }
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
