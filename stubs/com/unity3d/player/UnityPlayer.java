/*
 * Stand-in for Unity's engine player (com.unity3d.player.UnityPlayer), which is not rebuilt here:
 * a plain FrameLayout. The activity it is made with becomes currentActivity, and each message sent
 * to the game is logged under the tag "Unity" as "object.method message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
